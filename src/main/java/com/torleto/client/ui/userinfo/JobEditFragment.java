/*
 * Edits the user's occupation, which is a free-text job name plus an id picked from a two-level
 * list of root categories and their child jobs from OccupationCache. loadJobs fills the text field
 * and both lists from the stored profile and preselects the saved category and job. After that,
 * the list click handlers keep selectedJobId in step with the latest tap. The save tap checks the
 * network and the sensitive-word filter. A deferred dispatch then sends selectedJobId and the
 * trimmed text through UserApi.updateTagValue on its non-sticky pass and shows the outcome on its
 * sticky pass.
 */
package com.torleto.client.ui.userinfo;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.raldedor.packet.R;
import com.torleto.client.model.AttachmentInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.UserApi;
import com.torleto.client.storage.OccupationCache;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.adapter.JobNameAdapter;
import com.torleto.client.ui.adapter.JobTypeAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;

import java.util.List;

// 资料信息页面编辑职业信息
public class JobEditFragment extends BaseDialogPresenter {
    private EditText jobInput;
    private ListView jobTypeList;
    private ListView jobList;
    private Button saveButton;

    private JobTypeAdapter jobTypeAdapter;
    private JobNameAdapter jobAdapter;

    /**
     * Profile record from UserProfileDao; its tagJson gives the starting text and its flags the
     * starting job id.
     */
    private UserDetail talkSetting = null;
    private String jobName = "";
    /**
     * The id that gets saved. It starts from the stored profile and is replaced on each category
     * or job tap, so the last tap wins.
     */
    private long selectedJobId;
    private List<AttachmentInfo> jobTypes, jobs;
    /**
     * Replaced in loadJobs by the cache entry for the starting id. It becomes null when that id is
     * not positive or not found, and the preselection code then treats it as having no saved job.
     */
    private AttachmentInfo currentJob = new AttachmentInfo();

    ToastBuilder loadingDialog;

    public JobEditFragment(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object params) {

        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }

        inflateLayout(R.layout.view_user_update_job);

        bindViews();

        loadJobs();

        bindClicks();
    }

    private void bindViews() {
        jobInput = (EditText) findView(R.id.et_job);
        jobTypeList = (ListView) findView(R.id.lv_type);
        jobList = (ListView) findView(R.id.lv_job);
        saveButton = (Button) findView(R.id.bar_title_action_ok);
    }

    private void loadJobs() {
        talkSetting = UserProfileDao.loadGift();
        jobName =  talkSetting.tagJson;

        selectedJobId = talkSetting.flags;
        // A stored id of 0 falls back to 7, so a profile without a job starts from the entry with
        // id 7 rather than from nothing.
        if (selectedJobId == 0) {
            selectedJobId = 7;
        }
        currentJob = selectedJobId > 0 ? OccupationCache.findById(String.valueOf(selectedJobId)) : null;
        jobInput.setText(jobName);

        jobTypes = OccupationCache.listRoots();
        jobTypeAdapter = new JobTypeAdapter(getBaseActivity(), jobTypes);
        if (currentJob != null) {
            // The loop doesn't break, so if several roots match the saved job's serverId or
            // localId, the last match stays selected.
            for (int i = 0; i < jobTypes.size(); i++) {
                if (currentJob.serverId == jobTypes.get(i).localId || currentJob.localId == jobTypes.get(i).localId) {
                    jobTypeAdapter.setSelectedPosition(i);
                }
            }
        } else {
            jobTypeAdapter.setSelectedPosition(0);
        }
        jobTypeList.setAdapter(jobTypeAdapter);
        jobTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 8 leave selectedJobId alone here, while later positions take the
                // root's own id. In both cases it is replaced below by the first child when the
                // category has children; for example, tapping position 10 sets the root id, then
                // child 0's id.
                if (position > 8) {
                    selectedJobId = jobTypes.get(position).localId;
                }

                jobTypeAdapter.setSelectedPosition(position);
                jobTypeAdapter.notifyDataSetChanged();

                jobs = OccupationCache.listChildren(String.valueOf(jobTypes.get(position).localId));
                jobAdapter = new JobNameAdapter(getBaseActivity(), jobs);
                jobList.setAdapter(jobAdapter);
                // Each category tap starts its child list on the first entry, which matches
                // selectedJobId being taken from jobs.get(0) below.
                jobAdapter.setSelectedPosition(0);
                jobAdapter.notifyDataSetChanged();

                if (jobs != null && jobs.size() > 0) {
                    selectedJobId = jobs.get(0).localId;
                }
            }
        });

        // Builds the child list for whichever root the preselection chose, so the saved job can be
        // highlighted inside it.
        jobs = OccupationCache.listChildren(String.valueOf(jobTypes.get(jobTypeAdapter.getSelectedPosition()).localId));
        jobAdapter = new JobNameAdapter(getBaseActivity(), jobs);
        // Without a saved job that has a positive localId, the first child is highlighted.
        // selectedJobId is not touched here and still holds the starting id.
        if (currentJob != null && currentJob.localId > 0) {
            for (int i = 0; i < jobs.size(); i++) {
                if (jobs.get(i).localId == currentJob.localId) {
                    jobAdapter.setSelectedPosition(i);
                }
            }
        } else {
            jobAdapter.setSelectedPosition(0);
        }
        jobList.setAdapter(jobAdapter);
        jobList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                jobAdapter.setSelectedPosition(position);
                jobAdapter.notifyDataSetChanged();

                selectedJobId = jobs.get(position).localId;
            }
        });
    }

    private void bindClicks() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;

                    case R.id.bar_title_action_ok:{
                        if (NetworkState.isNetworkReady()) {
                            // The trimmed text must pass the sensitive-word check before anything
                            // is sent. A hit only shows a tip and keeps the screen open.
                            if (SensitiveWordChecker.containsSensitive(jobInput.getText().toString().trim())) {
                                DialogHelper.showTip(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.userinfo_content_sensitive_tips));
                            } else {
                                saveJob();
                            }
                        } else {
                            UiUtils.showNetworkPromptDefault(getBaseActivity());
                        }
                        break;
                    }
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        saveButton.setOnClickListener(listener);
    }

    private void saveJob() {
        showLoading();

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(saveCallback, saveCallback);
        dispatcher.dispatchDeferred();
    }

    private void showLoading(){
        if(loadingDialog == null){
            loadingDialog = new ToastBuilder(getBaseActivity() ,false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.talk_loading));
        }
        loadingDialog.showForSeconds(0);
    }

    private EventCallback saveCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {
            if (!message.sticky) {
                // Reads selectedJobId and the input text when the request runs, not when OK was
                // tapped.
                EventMessage result = UserApi.updateTagValue(selectedJobId, jobInput.getText().toString().trim());
                message.getDispatcher().enqueue(result);
                message.getDispatcher().sendToHandler();
            } else {
                // The loading dialog from showLoading is dismissed first, whatever the outcome.
                loadingDialog.dismiss();
                if (message.getFirst() != null) {
                    if (message.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
                    } else if (message.getFirst().equals(true)) {
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));

                        Intent intent3 = new Intent();
                        intent3.putExtra("nofince", 177);
                        // On success the intent carrying nofince 177 goes to EventBus target 184
                        // before the screen closes.
                        EventBus.getDefault().postTo(184, intent3);
                        getBaseActivity().finish();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // The loading dialog exists only after a save was started; dismissing it keeps it from
        // outliving the fragment.
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
