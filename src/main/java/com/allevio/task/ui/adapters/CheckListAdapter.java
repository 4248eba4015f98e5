/*
 * Binds an editable checklist to a RecyclerView, one row per CheckListModel, using a row layout
 * chosen by quadrant name. Each row writes its title and checked state straight into the shared
 * models. A trailing row serves for new entries: pressing Done on the last non-empty row appends
 * another one, and the fragment moves the keyboard to it. Deletions go to CheckListTable at once,
 * and counters of adds, deletes and check toggles are gathered for getStats. getItems strips a
 * blank trailing row before handing the list back.
 */
package com.allevio.task.ui.adapters;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allevio.task.data.repository.CheckListTable;
import com.allevio.task.model.CheckListModel;
import com.allevio.task.ui.list.callback.ItemMoveListener;
import com.allevio.task.ui.screens.CheckListFragment;
import com.allevio.tasks.R;

import java.util.List;

public class CheckListAdapter extends RecyclerView.Adapter<CheckListAdapter.CheckListViewHolder> implements ItemMoveListener {

    private int layoutId;
    private List<CheckListModel> items;
    private CheckListFragment focusHandler;
    /**
     * focusedPosition is the row whose EditText gets the keyboard on its next bind, or -1 for
     * none; the counters start at zero and feed getStats.
     */
    private int focusedPosition, addedCount = 0, editedCount = 0, deletedCount = 0, doneCount = 0, undoneCount = 0;
    private OnItemLongClickListener listener;

    /**
     * The list is kept by reference, so row edits change the caller's models and list directly.
     * Each of the four quadrant names picks its own row layout, and focusedPosition starts at -1
     * so no row grabs the keyboard on first layout.
     */
    public CheckListAdapter(List<CheckListModel> items, String quadrant, CheckListFragment focusHandler) {
        this.items = items;
        this.focusHandler = focusHandler;
        switch (quadrant) {
            case "ImportantUrgent":
                layoutId = R.layout.row_iu_check_list_item;
                break;
            case "NotImportantUrgent":
                layoutId = R.layout.row_niu_check_list_item;
                break;
            case "NotImportantNotUrgent":
                layoutId = R.layout.row_ninu_check_list_item;
                break;
            case "ImportantNotUrgent":
                layoutId = R.layout.row_inu_check_list_item;
                break;
        }

        focusedPosition = -1;
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View v, int pos);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public List<CheckListModel> getItems() {
        // Drops only the last item, and only if its title is empty, which is the blank entry row
        // that Done appends; earlier blank items stay. The removal changes the shared list without
        // notifying the RecyclerView.
        if (items.size() > 0 && TextUtils.isEmpty(items.get(items.size() - 1).getTitle())) {
            items.remove(items.get(items.size() - 1));
        }
        return items;
    }

    public void addItem(CheckListModel item, boolean shouldFocus) {
        // New items always go at the end; with shouldFocus the new row becomes focusedPosition, so
        // its bind after notifyItemInserted opens the keyboard on it.
        items.add(item);
        if (shouldFocus) {
            focusedPosition = items.size() - 1;
        }
        addedCount++;
        notifyItemInserted(items.size() - 1);
    }

    public void deleteItem(int position) {
        // The row is removed from CheckListTable by the model's getPosition value, read before the
        // model leaves the list, since the lookup needs items at that index.
        CheckListTable.getInstance().deleteById(items.get(position).getId());
        items.remove(position);
        deletedCount++;
        notifyItemRemoved(position);
    }

    @Override
    public CheckListViewHolder onCreateViewHolder(ViewGroup viewGroup, int view_type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        return new CheckListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CheckListViewHolder holder, final int position) {
        final CheckListModel model = items.get(position);
        holder.contentEdit.removeTextChangedListener(holder.textWatcher);
        holder.contentEdit.setText(model.getTitle());
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(model.isChecked());
        // Each toggle counts once as done or undone and stores the state in the model, so checking
        // then unchecking one row gives doneCount 1 and undoneCount 1.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    doneCount++;
                } else {
                    undoneCount++;
                }
                model.setChecked(isChecked);
            }
        });
        holder.checkBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    // Reports the current adapter position rather than the bound one, so a row
                    // that shifted after inserts or deletes reports where it is now.
                    listener.onItemLongClick(v, holder.getAdapterPosition());
                }
                return true;
            }
        });

        holder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text never overwrites the title, so clearing a row's text leaves its
                // previous title in the model.
                if (!TextUtils.isEmpty(editable)) {
                    model.setTitle(editable.toString());
                }
            }
        };
        holder.contentEdit.addTextChangedListener(holder.textWatcher);
        // The delete button stays hidden until the EditText gains focus, and even then stays
        // hidden on the last row, which is the entry row.
        holder.deleteButton.setVisibility(View.GONE);
        holder.contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                holder.deleteButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                if (holder.getAdapterPosition() == items.size() - 1)
                    holder.deleteButton.setVisibility(View.GONE);
                // Remembering the focused row lets a later bind of that position reopen the
                // keyboard on it.
                if (hasFocus)
                    focusedPosition = holder.getAdapterPosition();
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    deleteItem(holder.getAdapterPosition());
            }
        });

        holder.contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done adds a row only from the last row with some text: with three items, Done in
                // row 2 appends row 3 and focuses it, while Done in row 1 or on empty text returns
                // false and the editor handles it as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE &&
                        items.size() - 1 == holder.getAdapterPosition() &&
                        v.getText().length() > 0) {
                    addItem(new CheckListModel(), true);
                    handled = true;
                }
                return handled;
            }
        });

        // Turning off horizontal scrolling and allowing unlimited lines lets long titles wrap
        // instead of scrolling sideways.
        holder.contentEdit.setHorizontallyScrolling(false);
        holder.contentEdit.setMaxLines(Integer.MAX_VALUE);
        if (position == focusedPosition && focusHandler != null) {
            focusHandler.showKeyboard(holder.contentEdit);
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {

    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int position, int direction) {
        // A swipe reported for a row deletes the source row from CheckListTable and the
        // list at once.
        deleteItem(position);
    }

    // Views provider class
    public static class CheckListViewHolder extends RecyclerView.ViewHolder {

        private EditText contentEdit;
        private CheckBox checkBox;
        private ImageView deleteButton;
        private TextWatcher textWatcher;

        public CheckListViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checked_text_single_choice);
            contentEdit = (EditText) itemView.findViewById(R.id.check_list_content_text);
            deleteButton = (ImageView) itemView.findViewById(R.id.check_list_delete_image);
        }
    }

    /**
     * Only non-zero counters go into the bundle, and null is returned when none do, so callers
     * must handle null.
     */
    public Bundle getStats() {

        Bundle bundle = new Bundle();
        if (addedCount > 0) {
            bundle.putInt("cl_item_added", addedCount);
        }
        if (editedCount > 0) {
            bundle.putInt("cl_item_edited", editedCount);
        }
        if (deletedCount > 0) {
            bundle.putInt("cl_item_deleted", deletedCount);
        }
        if (doneCount > 0) {
            bundle.putInt("cl_item_done", doneCount);
        }
        if (undoneCount > 0) {
            bundle.putInt("cl_item_un_done", undoneCount);
        }


        return bundle.size() > 0 ? bundle:null;
    }
}
