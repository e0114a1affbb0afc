/*
 * Shows one tab's list of kisses, either "inbox" or "outbox" as read from the fragment arguments.
 * onCreateView wires the search button, attaches the shared adapter, sets a grid layout manager
 * and requests the first page. Each response map becomes a Kiss. Entries without an id or image,
 * with id 0 or with an empty file name are skipped. The rest are appended to the adapter together
 * with the server's total count. The adapter's footer calls nextPage, which raises page and
 * requests again. The response callbacks move page back down after a failure or up to the
 * requested page on success.
 */
package couk.basedating.datingpro.modules.kisses;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import couk.basedating.datingpro.R;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.util.Utils;
import couk.basedating.datingpro.modules.kisses.api.KissesApiClient;
import couk.basedating.datingpro.modules.kisses.handlers.KissesResponseHandler;

import java.util.ArrayList;
import java.util.Map;

public class KissesFragment extends Fragment {
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /**
     * The adapter is created with the fragment object, before any view exists.
     */
    private KissesAdapter adapter = new KissesAdapter(this);
    private RecyclerView mKisseslist;
    private Kiss[] mKisses;
    private Button mSearch;
    private TextView mNoKisses;
    private LinearLayout mNoKissesLayout;
    /**
     * The default is replaced in onCreate by the "type" argument.
     */
    private String mType = "inbox"; // outbox
    private View view;
    /**
     * This is the 1-based number of the page most recently asked for.
     */
    private int page = 1;

    public KissesFragment() {
        // Required empty public constructor
    }

    /**
     * The type is stored in the arguments so the system can rebuild the fragment with it.
     */
    static KissesFragment newInstance(String type) {
        KissesFragment f = new KissesFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // getArguments is null for a fragment made with the plain constructor, so the fragment
        // must be created through newInstance.
        this.mType = (String) arguments.get("type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_kisses, null);

        mNoKissesLayout = (LinearLayout) view.findViewById(R.id.no_kisses_layout);
        // The empty-state layout stays hidden until a response reports a total of 0.
        mNoKissesLayout.setVisibility(View.GONE);

        mNoKisses = (TextView) view.findViewById(R.id.no_kisses);
        mSearch = (Button) view.findViewById(R.id.button_search);

        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mKisseslist = (RecyclerView) view.findViewById(R.id.kisses_list);

        mKisseslist.setHasFixedSize(true);
        mKisseslist.setAdapter(this.adapter);

        LanguagePages l = LanguagePages.getInstance();
        mNoKisses.setText(l.get("no_kisses", getString(R.string.no_kisses)));
        mSearch.setText(l.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        // The layout manager is set before the first request, and its span lookup reads the
        // adapter's footer position.
        this.setRecyclerViewLayout();
        this.populateData();

        return view;
    }

    private void populateData() {

        // A request retried after its failure was reported can still succeed, so the page follows each answer.
        final int requested = this.page;
        // requested keeps the page this call asked for, so both callbacks compare against it and
        // not against whatever page holds when they run.
        KissesApiClient.getInstance().getKissesList(this.mType, requested, new KissesResponseHandler() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> response, int count) {
                // For example, after page 3 fails, page drops to 2. A late success for 3 raises it
                // back to 3.
                if (page < requested) page = requested;
                if (count == 0) {
                    mNoKissesLayout.setVisibility(View.VISIBLE);
                    // Passing a total of 0 keeps the footer button hidden.
                    adapter.updateData(new Kiss[]{}, count);
                    return;
                }

                mNoKissesLayout.setVisibility(View.GONE);
                ArrayList<Kiss> kisses = new ArrayList<Kiss>();
                for (Map<String, Object> kiss : response) {
                    if (kiss.containsKey("id") && kiss.containsKey("image")) {
                        int id = Integer.parseInt(String.valueOf(kiss.get("id")));
                        String file_name = (String) kiss.get("image");

                        if (id != 0 && file_name.length() != 0) {
                            Kiss k = new Kiss(id, file_name, KissesFragment.this.getContext());
                            // The "mark" value becomes viewed, and 0 flags the kiss as new.
                            k.viewed = kiss.containsKey("mark") ? Integer.parseInt(String.valueOf(kiss.get("mark"))) : 0;
                            k.nickName = kiss.containsKey("name") ? Utils.toString(kiss.get("name")) : "";
                            // This is the other party's id: the sender for the inbox and the
                            // recipient for the outbox. The adapter opens it as a profile on tap.
                            String otherUserKey = mType.equals("inbox") ? "user_from" : "user_to";
                            k.userId = kiss.containsKey(otherUserKey) ? Integer.parseInt(String.valueOf(kiss.get(otherUserKey))) : 0;
                            // The logo URL is the "small" entry of the nested user_logo map.
                            k.userLogoUrl = kiss.containsKey("user_logo") ? String
                                    .valueOf(((Map) kiss.get("user_logo")).get("small")) : "";
                            k.dateCreated = BaseActivity.formatDateAndTime(kiss.containsKey(
                                    "date_created") ? String.valueOf(kiss.get("date_created")) : ""
                            );
                            k.comment = kiss.containsKey("message") ? String.valueOf(kiss.get("message")) : "";
                            // The kiss picture URL is the "file_url" entry of the nested images
                            // map.
                            k.userKissUrl = kiss.containsKey("images") ? String.valueOf(((Map) kiss.get("images"))
                                    .get("file_url")) : "";

                            kisses.add(k);
                        }
                    }
                }

                // mKisses keeps only the latest page. The adapter accumulates every page.
                mKisses = kisses.toArray(new Kiss[kisses.size()]);
                adapter.updateData(mKisses, count);
            }

            // On failure the error messages are shown, and page is stepped back. For example, if
            // page 2 fails while page is still 2, it becomes 1 and the next press asks for 2
            // again. Page never goes below 1.
            @Override
            public void onFailure(String[] errorMsg) {
                LinearLayout errors = (LinearLayout) KissesFragment.this.view.findViewById(R.id.kisses_error_layout);
                TextView error = (TextView) KissesFragment.this.view.findViewById(R.id.kisses_error);

                // Messages are joined with ", " and rendered as HTML.
                error.setText(Html.fromHtml(TextUtils.join(", ", errorMsg)));
                errors.setVisibility(View.VISIBLE);
                // The failed page was not loaded, so the next request asks for it again.
                if (page == requested && page > 1) page--;
            }
        });
    }

    private void setRecyclerViewLayout() {
        int orientation = this.getResources().getConfiguration().orientation;
        Configuration c = getResources().getConfiguration();

        // Both constants are 1, so the grid has one column in either orientation.
        int columnCount = orientation == Configuration.ORIENTATION_LANDSCAPE ? this.COLUMN_OF_LANDSCAPE : this.COLUMN_OF_PORTRATE;

        final GridLayoutManager glm = new GridLayoutManager(this.getContext(), columnCount, GridLayoutManager.VERTICAL, false);

        // The footer spans every column and each card takes one.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return ((KissesAdapter) KissesFragment.this.mKisseslist.getAdapter()).isFooter(position) ? glm
                        .getSpanCount() : 1;
            }
        });

        mKisseslist.setLayoutManager(glm);
    }

    /**
     * page is raised before the request, so populateData asks for the following page.
     */
    public void nextPage() {
        this.page++;
        this.populateData();
    }

}
