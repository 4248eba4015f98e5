/*
 * Runs the about screen: a stack of AboutFragment preference screens, a bottom sheet listing other
 * apps, and title text taken from remote config. onCreate wires the toolbar back arrow and adds
 * the first fragment only on a fresh start. It then reads remote config, opens a bitmap disk
 * cache, animates the sheet into view and fills a three-column grid from the apps_list JSON.
 * Nested screens and openFragment replace the container and push onto the back stack. The grid
 * adapter shows cached icons at once and otherwise starts a background download that stores the
 * bitmap and updates the row.
 */
package com.allevio.task.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.allevio.task.analytics.TaskAnalytics;
import com.allevio.task.model.AppInfoModel;
import com.allevio.task.ui.screens.AboutFragment;
import com.allevio.task.util.BitmapDiskCache;
import com.allevio.task.util.DisplayUtils;
import com.allevio.tasks.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, AboutFragment.OnFragmentOpenListener {

    /**
     * Created in onCreate before showAppList runs, and shared by the adapter and every download
     * task.
     */
    private BitmapDiskCache cache;

    /**
     * Builds a fresh AboutFragment whose root argument and back-stack name are both
     * preferenceScreen.getKey(), replaces the container with it, and returns true so the screen counts
     * as handled here.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        Fragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.preference_container, fragment, preferenceScreen.getKey());
        transaction.addToBackStack(preferenceScreen.getKey());
        transaction.commit();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getSupportFragmentManager().getBackStackEntryCount() != 0){
                        getSupportFragmentManager().popBackStack();
                    } else {
                        AboutActivity.this.finish();
                    }
                }
            });
            toolbar.setTitle(null);
        }
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
        }

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.preference_container, new AboutFragment());
            transaction.commit();
        }

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();


        final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.about_us_scroll_view);
        try {
            // Config text that is not valid JSON throws here and also skips the title update.
            JSONObject defaultJson = new JSONObject(remoteConfig.getString("app_default_config"));
            // Both flags must be present, otherwise the list title is left untouched
            defaultJson.getBoolean("show_about_allevio_view");
            defaultJson.getBoolean("show_about_feedback_view");

            String appListText = remoteConfig.getString("app_list_title");

            // An empty or missing title hides the view instead of showing blank text.
            if (!TextUtils.isEmpty(appListText)) {
                ((TextView) findViewById(R.id.app_list_title_text)).setText(appListText);
                findViewById(R.id.app_list_title_text).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.app_list_title_text).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
        }

        final View bottomSheet = findViewById(R.id.form_bottom_sheet);
        // Prefers the external cache directory and falls back to the internal one when it is
        // unavailable. Both get the same 10 * 1024 * 1024 = 10485760-byte limit.
        if (getExternalCacheDir() != null) {
            File cacheDir = getExternalCacheDir().getAbsoluteFile();
            try {
                cache = new BitmapDiskCache(cacheDir, 10 * 1024 * 1024);
            } catch (IOException e) {

            }
        }
        else {
            File cacheDir = getCacheDir();
            try {
                cache = new BitmapDiskCache(cacheDir, 10 * 1024 * 1024);
            } catch (IOException e) {

            }
        }

        final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        final ImageView logo = (ImageView) findViewById(R.id.about__iv__company_logo);
        // After a 350 ms delay the sheet slides to translationY 0 over 200 ms. Only when that ends
        // is 80dp of bottom padding added to the scroll view, so its content can scroll clear of
        // the sheet.
        bottomSheet.animate().translationY(0).setStartDelay(350).setDuration(200).setInterpolator(new AccelerateInterpolator(0.50f)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                scrollView.setPadding(0,0,0, DisplayUtils.dpToPx(AboutActivity.this, 80));
            }
        }).start();

        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Logs an analytics event each time the sheet reaches the expanded state, whether
                // by drag or by a logo tap.
                if (newState == BottomSheetBehavior.STATE_EXPANDED){
                    TaskAnalytics.getInstance(AboutActivity.this).logAboutAppList();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        String appList = FirebaseRemoteConfig.getInstance().getString("apps_list");

        // No list is shown when apps_list is empty, is not valid JSON, or fromJsonArray returns
        // null.
        if (!TextUtils.isEmpty(appList)) {
            try {
                JSONObject jsonObject = new JSONObject(appList);
                List<AppInfoModel> appInfoModelList = AppInfoModel.fromJsonArray(jsonObject.optJSONArray("appsList"));
                if (appInfoModelList != null) {
                    showAppList(appInfoModelList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (logo != null) {
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logo taps toggle the sheet: expanded goes to collapsed, and any other state
                    // goes to expanded.
                    if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });
        }
    }


    @Override
    public void openFragment(Fragment fragment) {
        // A null fragment is ignored. Otherwise it replaces the container and is pushed on the
        // back stack without a name, so back returns to the previous screen.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.preference_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void showAppList(List<AppInfoModel> appList) {
        RecyclerView appListRecyclerView = (RecyclerView) findViewById(R.id.app_list_recycler_view);
        // Three icons per row. The adapter is given the shared cache, which must already be set up
        // by this point in onCreate.
        appListRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        AppListAdapter appsAdapter = new AppListAdapter(appList, this, cache);
        appListRecyclerView.setAdapter(appsAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    private static class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

        private List<AppInfoModel> apps;
        private Context context;
        private BitmapDiskCache cache;

        AppListAdapter(List<AppInfoModel> apps, Context context, BitmapDiskCache cache) {
            this.apps = apps;
            this.context = context;
            this.cache = cache;
        }

        @Override
        public void onBindViewHolder(final AppViewHolder holder, int position) {
            final AppInfoModel app = apps.get(position);

            holder.name.setText(app.getName());
            // Marks the icon with the image this row shows now, so a download started for an
            // earlier app of a recycled row is not set on it.
            holder.icon.setTag(app.getImage());
            if (TextUtils.isEmpty(app.getImage())) {
                holder.icon.setImageResource(R.drawable.app_default_icon);
            }
            else {
                // The cache key is the lower-cased name with spaces turned into underscores, e.g.
                // "My App" becomes "my_app".
                String key = app.getName().toLowerCase().replace(" ", "_");
                // Without a cache (its directory could not be opened) every icon is downloaded.
                if (cache != null && cache.contains(key)) {
                    try {
                        Bitmap bitmap = cache.get(key);
                        holder.icon.setImageBitmap(bitmap);

                    } catch (IOException e) {
                        e.printStackTrace();
                        holder.icon.setImageResource(R.drawable.app_default_icon);
                    }
                }
                else {
                    // Shows the default icon at once while the download runs; the task replaces it
                    // only if a bitmap arrives.
                    holder.icon.setImageResource(R.drawable.app_default_icon);
                    ImageDownloadTask task = new ImageDownloadTask(app.getImage(), key, holder.icon, cache);
                    task.execute();
                }
            }
            // A tap opens the app's store URL with ACTION_VIEW, started from the adapter's
            // context.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String storeUrl = app.getStoreUrl();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                    context.startActivity(intent);
                }
            });

        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_row_item, parent, false);
            return new AppViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of throwing.
            return apps != null ? apps.size() : 0;
        }

        static class AppViewHolder extends RecyclerView.ViewHolder {

            private ImageView icon;
            private TextView name;

            AppViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.app_image);
                name = (TextView) itemView.findViewById(R.id.app_name);
            }
        }
    }

    private static class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Held weakly so the view can be collected while the download is still running.
         */
        private WeakReference<ImageView> imageRef;
        private String url;
        private String cacheKey;
        private BitmapDiskCache cache;

        ImageDownloadTask(String url, String cacheKey, ImageView image, BitmapDiskCache cache) {
            this.url = url;
            this.cacheKey = cacheKey;
            imageRef = new WeakReference<>(image);
            this.cache = cache;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            InputStream stream = null;
            try {
                URL imageUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) imageUrl.openConnection();
                // Times out after 15 s waiting to connect and 10 s between reads. An expired
                // timeout is an IOException, so the task yields null.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                stream = urlConnection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                // A stream that cannot be decoded gives null, which is neither cached nor shown.
                if (bitmap != null && cache != null) {
                    cache.put(cacheKey, bitmap);
                }
                return bitmap;
            } catch (IOException e) {
                Log.e("AboutActivity", "Error in downloadBitmap - " + e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Runs on the main thread. It skips the update when the view has been collected, now
            // shows another app's image, or nothing was downloaded.
            if (imageRef.get() != null && bitmap != null && url.equals(imageRef.get().getTag())) {
                imageRef.get().setImageBitmap(bitmap);
            }
        }
    }
}
