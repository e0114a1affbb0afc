/*
 * Hosts the uploads list: it builds the UploadsAdapter around a MediaPlayer it owns, requests
 * uploads from the API, and turns each returned map into a FileUpload for the adapter. A boolean
 * argument picks outgoing or incoming uploads, both for the request and for which user id each row
 * links to. When the response holds no items, an empty-state panel with a button to the search
 * screen is shown. The adapter's footer button calls nextPage, which issues the request again and
 * lets the adapter append the results.
 */
package couk.basedating.datingpro.modules.users;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.R;

import java.util.ArrayList;
import java.util.Map;

public class UploadsFragment extends Fragment {
    private RecyclerView mFileUploadslist;
    private FileUpload[] mFileUploads;
    private View view;
    private UploadsAdapter adapter;
    /**
     * API method that populateData posts to.
     */
    private String getUploadsMethod = "file_uploads/getUploads";
    /**
     * Both orientations use one column, so the grid behaves as a single vertical list.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /**
     * One player per fragment is shared with the adapter, and it is stopped and released in onDestroy.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private int page = 1;
    /**
     * Number of items in the last successful response, passed to the adapter as its total.
     */
    private int count = 0;
    private TextView mNoFileUploads;
    private LinearLayout mNoUploadsLayout;
    private Button mSearch;
    /**
     * True for outgoing uploads; onCreate reads it from the arguments.
     */
    private Boolean outgoing = false;

    public UploadsFragment() {}

    /**
     * Stores the flag under the key type, which onCreate reads back; a fragment created without
     * this argument has null arguments there.
     */
    static UploadsFragment newInstance(Boolean outgoing) {
        UploadsFragment fragment = new UploadsFragment();
        Bundle args = new Bundle();
        args.putBoolean("type", outgoing);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outgoing = (Boolean)getArguments().get("type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_uploads, null);

        // The adapter builds its progress dialog from this fragment's context and shares the
        // fragment's player.
        adapter = new UploadsAdapter(this, mediaPlayer);

        mNoUploadsLayout = (LinearLayout) view.findViewById(R.id.no_uploads_layout);
        mNoUploadsLayout.setVisibility(View.GONE);
        mNoFileUploads = (TextView) view.findViewById(R.id.no_uploads);
        mSearch = (Button) view.findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });
        mFileUploadslist = (RecyclerView) view.findViewById(R.id.uploads_list);
        mFileUploadslist.setHasFixedSize(true);
        mFileUploadslist.setAdapter(adapter);

        LanguagePages languagePages = LanguagePages.getInstance();
        mNoFileUploads.setText(languagePages.get("no_files", getString(R.string.no_uploads)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        // The layout manager is set first; the request then runs asynchronously, and its results
        // reach the adapter through the response handler.
        setRecyclerViewLayout();
        populateData();
        return view;
    }

    private void populateData() {
        RequestParams params = new RequestParams();
        // The outgoing flag is sent only when it is true; otherwise the request carries no
        // parameters.
        if (outgoing)  {
            params.put("outgoing", true);
        }
        ApiClient.getInstance().post(getUploadsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("FileUploads", "success response = " + response);

                // A missing data entry is treated like an empty list: count is 0, the empty panel
                // shows, and the adapter gets an empty array, which leaves any items it already
                // holds in place.
                ArrayList fileUploads = (ArrayList) response.get("data");
                if (fileUploads == null) {
                    count = 0;
                } else {
                    count = fileUploads.size();
                }
                if (count == 0) {
                    mNoUploadsLayout.setVisibility(View.VISIBLE);
                    adapter.updateData(new FileUpload[0], count);
                    return;
                } else {
                    mNoUploadsLayout.setVisibility(View.GONE);
                }
                mFileUploads = new FileUpload[fileUploads.size()];
                Map fileUpload;
                String id;
                String fileUrl;
                String userLogo;
                String dateCreated;
                String fileName;
                String userName;
                Map userLogoInfo;
                Map userLogoThumbs;
                // This local count shadows the field and serves as the next array index; after the
                // loop it equals the list size, so 3 maps fill slots 0 to 2 and 3 is passed on.
                int count = 0;
                for (Object map : fileUploads) {
                    fileUpload = (Map) map;
                    // Outgoing rows link to user_id and incoming rows to sender_id; String.valueOf
                    // turns a missing key into the text null.
                    id = outgoing ? String.valueOf(fileUpload.get("user_id")) : String.valueOf(fileUpload.get("sender_id"));
                    fileUrl = (String) fileUpload.get("file_url");
                    userLogoInfo = (Map) fileUpload.get("user_logo");
                    // The logo URL is read from user_logo, then thumbs, then middle, so both
                    // nested maps must be present in every item.
                    userLogoThumbs = (Map) userLogoInfo.get("thumbs");
                    userLogo = (String) userLogoThumbs.get("middle");
                    dateCreated = (String) fileUpload.get("timestamp");
                    fileName = (String) fileUpload.get("file_name");
                    userName = (String) fileUpload.get("name");
                    FileUpload file = new FileUpload();
                    file.id = id;
                    file.userName = userName;
                    file.userLogoUrl = userLogo;
                    file.uploadUrl = fileUrl;
                    file.dateCreated = dateCreated;
                    file.fileName = fileName;
                    mFileUploads[count++] = file;
                }

                adapter.updateData(mFileUploads, count);
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                Log.d("FileUploads", "failure response = " + response);
            }
        });
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        // The column count follows orientation; the switch repeats the same choice, and any other
        // orientation keeps the value from this line.
        int column = orientation == Configuration.ORIENTATION_LANDSCAPE ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRATE;
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                column = COLUMN_OF_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                column = COLUMN_OF_PORTRATE;
                break;
        }

        final GridLayoutManager manager = new GridLayoutManager(getContext(), column, GridLayoutManager.VERTICAL, false);
        mFileUploadslist.setLayoutManager(manager);
        // The footer spans the whole row and each card takes one span; with one column, both come
        // to 1.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return ((UploadsAdapter)mFileUploadslist.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    public void nextPage() {
        // Raises the page counter and repeats the request; the adapter's updateData appends each
        // response to the items already shown.
        this.page++;
        populateData();
    }

    @Override
    public void onDestroy() {
        // The adapter is emptied and any playing audio is stopped and the player released before
        // the fragment is destroyed.
        adapter.clearData();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        super.onDestroy();
    }
}
