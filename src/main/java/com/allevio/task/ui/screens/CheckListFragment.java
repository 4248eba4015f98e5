/*
 * Edits a titled checklist. The arguments supply a category, a label and optional items, and
 * onCreate builds an adapter from them that the RecyclerView shows once the view exists. The title
 * field feeds currentLabel as the user types. The done menu item passes the adapter's items and
 * the typed title to the OnSaveListener, or shows a toast when the title is empty. Create it
 * through newInstance, because onCreate reads the arguments without a null check.
 */
package com.allevio.task.ui.screens;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allevio.task.model.CheckListModel;
import com.allevio.task.ui.adapters.CheckListAdapter;
import com.allevio.tasks.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This is Class for Checklist fragment to manage and display checklist page
 *
 */
public class CheckListFragment extends Fragment {


    /**
     * Label from the arguments, defaulting to "Checklist" when the key is absent. currentLabel
     * starts equal to it and then follows every edit of the title field.
     */
    private String originalLabel;
    private String currentLabel;
    private OnSaveListener saveListener;
    private CheckListAdapter adapter;

    private EditText titleField;

    public interface OnSaveListener {
        void onSave(List<CheckListModel> checkList, String title);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before super tears down the view, while the activity and its focused
        // view are still reachable.
        hideKeyboard();
        super.onDestroyView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the done item is handled here; every item still reaches super.onOptionsItemSelected
        // afterwards.
        if (item.getItemId() == R.id.check_list_done) {
            // Reads the field directly rather than currentLabel, so the save uses exactly the text
            // on screen.
            String title = titleField.getText().toString();
            if (!TextUtils.isEmpty(title)) {
                if (saveListener != null) {
                    saveListener.onSave(adapter.getItems(), title);
                }
            } else {
                Toast.makeText(getActivity(), "Please enter the title", Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String category = getArguments().getString("category");
        List<CheckListModel> checklist;
        // Bundles built by newInstance omit this key for null or empty lists, so the fallback
        // below covers both cases.
        if (getArguments().getParcelableArrayList("check_list") != null) {
            checklist = getArguments().getParcelableArrayList("check_list");
        } else {
            checklist = new ArrayList<>();
        }
        originalLabel = getArguments().getString("check_list_label", "Checklist");
        currentLabel=originalLabel;
        setHasOptionsMenu(true);

        adapter = new CheckListAdapter(checklist, category, this);
        // The second argument to addItem is true only when the checklist is empty. Either way one
        // blank item is added after whatever was loaded.
        if(checklist != null && checklist.size() == 0){
            adapter.addItem(new CheckListModel(), true);
        } else {
            adapter.addItem(new CheckListModel(), false);
        }

        // The retained instance keeps the adapter and both labels across configuration changes,
        // while the view and titleField are rebuilt in onViewCreated.
        setRetainInstance(true);
    }

    /**
     * @return
     * the Bundle containing check list stats
     */
    public Bundle getAdapterState() {
        // Null until onCreate has built the adapter.
        if (adapter != null)
            return adapter.getStats();
        return null;
    }

    /**
     * @return
     * gives the <code>String</code> Title of the checklist
     */
    public String getTitle() {
       // Falls back to the original label when nothing changed or the field was cleared. For
       // example, with original "Groceries", a cleared field gives "Groceries", while typing
       // "Weekly" gives "Weekly".
       if(originalLabel.equals(currentLabel) || TextUtils.isEmpty(currentLabel)){
           return originalLabel;
       }
        return currentLabel;
    }

    /**
     * @return
     * gives the <code>List</code> of CheckListModel
     */
    public List<CheckListModel> getCheckList() {
        // Null until onCreate has built the adapter.
        if (adapter != null)
            return adapter.getItems();
        return null;
    }

    /**
     * This will hide keyboard
     */

    public void hideKeyboard() {
        // Check if a view has focus:
        if (getActivity().getCurrentFocus() != null) {
            // Assumes the fragment is attached, since getActivity is dereferenced without a null
            // check.
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static CheckListFragment newInstance(String category, List<CheckListModel> checkLists, String title) {

        CheckListFragment fragment = new CheckListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("check_list_label", title);
        // An empty list is not stored, which leaves onCreate to build a fresh list with a single
        // blank item.
        if (checkLists != null && checkLists.size()> 0) {
            bundle.putParcelableArrayList("check_list",(ArrayList) checkLists);
        }
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_check_list, container, false);

    }

    public void showKeyboard(View view) {
        // Only when the view actually takes focus is the soft keyboard toggled, forced to show.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleField = (EditText)view.findViewById(R.id.check_list_label);
        // setText runs before the watcher is attached, so the initial fill never passes through
        // afterTextChanged. currentLabel already equals originalLabel from onCreate.
        titleField.setText(originalLabel);
        RecyclerView recyclerView = view.findViewById(R.id.check_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        titleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the field, replaces currentLabel. getTitle
                // handles the empty case.
                currentLabel = s.toString();
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Supplies the check_list_done item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.check_list_menu, menu);
    }

    public void setOnSaveListener(OnSaveListener listener) {
        this.saveListener = listener;
    }
}
