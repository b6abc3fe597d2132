/*
 * Lets the user pick a topic from the list cached by ListFileCache and returns its id and name to
 * the caller with RESULT_OK. The topic whose id matches the optional "id" extra is shown as
 * selected when the page opens. A tap reaches selectListener, which marks the row, sets the result
 * and finishes.
 */
package com.torleto.client.ui.topic;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.config.ListFileCache;
import com.torleto.client.model.item.entity.ItemEntry;
import com.torleto.client.ui.adapter.coterie.TopicItemListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.TripleArgEventCallback;

import java.util.List;

public class TopicSelectPage extends BaseUiView {
    private TopicItemListAdapter topicAdapter;
    private RecyclerView topicList;

    private List<ItemEntry> topics;

    @Override
    public void bindData(Object event) {
        inflateLayout(R.layout.view_topic_select);

        initList();

        loadTopics();

        initToolbar();
    }

    private void initList() {
        topicList = (RecyclerView) findView(R.id.rv_recycler_view);
        topicList.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        topicList.addItemDecoration(new DividerItemDecoration(getBaseActivity(), 1));
    }

    private void loadTopics() {
        // -1 means no topic was passed in, and then nothing is preselected.
        long topicId = getIntent2().getLongExtra("id", -1);
        topics = ListFileCache.loadCoterieList();
        topicAdapter = new TopicItemListAdapter(getBaseActivity(), topics);

        topicAdapter.setListener(selectListener);

        topicList.setAdapter(topicAdapter);

        // The loop has no break, so with duplicate ids the last match stays selected; for example
        // ids [3, 7, 7] with id 7 selects position 2.
        if (topicId != -1) {
            int size = topics.size();
            for (int i = 0; i < size; i++) {
                if (topicId == topics.get(i).id) {
                    topicAdapter.setSelectedPosition(i);
                }
            }
        }
    }

    private void initToolbar() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(listener);
    }

    /**
     * Object1 is the tapped list position; it indexes both the adapter and the same topics list to
     * build the id-and-name result intent.
     */
    TripleArgEventCallback selectListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int statusCode, Object Object1, Object Object2, Object Object3) {
            int position = (Integer) Object1;

            topicAdapter.setSelectedPosition(position);

            getBaseActivity().setResult(Activity.RESULT_OK,
                    IntentFactory.idContentIntent(topics.get(position).id, topics.get(position).name));
            getBaseActivity().finish();
        }
    };

    public TopicSelectPage(BaseActivity activity) {
        super(activity);
    }
}
