/*
 * Shows a searchable, selectable list of documents found by a FileFinder scan and copies the
 * chosen ones into a recovery folder. initView wires the views, picks a finder from the launch
 * intent and starts it. The finder reports through onFileFind with partial batches and
 * onFindComplete with the full result, and both feed the adapter and the toolbar count. The
 * recover button copies the selected files inside a ThreadUtil task, then posts an event that the
 * main-thread subscriber uses to close the progress dialog and clear the selection. The protected
 * methods (finder, type name, entitlement, product, target folder, recovered-list screen) are the
 * points a subclass overrides.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.app.AlertDialog;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.core.services.commonfinder.DocumentFinder;
import com.pribevel.wechatrestore.core.services.commonfinder.ExtFile;
import com.pribevel.wechatrestore.core.services.commonfinder.FileFinder;
import com.pribevel.wechatrestore.core.services.commonfinder.WeixinDocumentFinder;
import com.pribevel.wechatrestore.http.ProductTypeEnum;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.WxRApplication;
import com.pribevel.wechatrestore.ui.adapters.DocumentListAdapter;
import com.pribevel.wechatrestore.ui.modules.GlideApp;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.FileUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.ThreadUtil;
import com.xsl.unqlite.UnqliteArray;

import java.io.File;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DocumentListActivity extends BaseActivity implements FileFinder.FileFindListener,
        DocumentListAdapter.DocumentSelectChangedListener {
    /**
     * Serves as the extra key and also as the value that turns on the full scan; any other value,
     * or no extras at all, selects the WeChat-only finder.
     */
    public static final String EXTRA_SCAN_ALL = "EXTRA_SCAN_ALL";

    /**
     * Protected so that subclasses reusing this screen can reach the list adapter.
     */
    protected DocumentListAdapter adapter;
    private TextView tvbtnSelectAll;
    private TextView tvbtnRecover;
    private EditText etKeyWord;
    private TextView tvSelectCount;
    private TextView tvbtnRecoveredImage;
    private View loadingView;
    private RecyclerView rvImageList;
    /**
     * Created in initView and released in onDestroy; it is the source of the onFileFind and
     * onFindComplete callbacks.
     */
    private FileFinder documentFinder;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_documentlist;
    }

    @Override
    protected void initView() {
        super.initView();

        // Paired with the unregister in onDestroy; without it the recover-complete event would
        // never reach onImageRecoverComplete.
        EventBus.getDefault().register(this);
        setToolbarTitle("加载中(0个)")
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        etKeyWord = findViewById(R.id.etKeyWord);
        // Keeps the search box from taking focus when the screen opens; setFocusedByDefault only
        // exists from API 26, hence the version check below.
        etKeyWord.setActivated(false);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            etKeyWord.setFocusedByDefault(false);
        }

        tvbtnSelectAll=findViewById(R.id.tvbtnSelectAll);
        tvbtnRecover=findViewById(R.id.tvbtnRecover);

        tvSelectCount = findViewById(R.id.tvSelectCount);
        tvbtnRecoveredImage = findViewById(R.id.tvbtnRecoveredImage);
        rvImageList = findViewById(R.id.rvImagelist);

        rvImageList.setLayoutManager(new LinearLayoutManager(this));


        adapter=new DocumentListAdapter(false);

        adapter.setDocumentSelectChangedListener(this);
        rvImageList.setAdapter(adapter);

        // Resumes image loading once scrolling stops, undoing any pause set by the fling listener
        // below.
        rvImageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    GlideApp.with(WxRApplication.getContext()).resumeRequests();
                }
            }
        });

        rvImageList.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Only fast vertical flings, above 3000 px/s, pause Glide; returning false still
                // lets RecyclerView carry out the fling.
                if(Math.abs(velocityY)>3000) {
                    GlideApp.with(WxRApplication.getContext()).pauseAllRequests();
                }
                return false;
            }
        });

        findViewById(R.id.ivClearKeyword).setOnClickListener(v -> {
            // Clearing the text also fires the TextWatcher; the explicit call resets the adapter
            // to the unfiltered list.
            etKeyWord.getText().clear();
            adapter.filterFiles("");
        });

        etKeyWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters with the whole current text on every change, not just the edited range.
                adapter.filterFiles(etKeyWord.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loadingView = findViewById(R.id.loadingView);
        loadingView.setVisibility(View.VISIBLE);
        if (getIntent().getExtras() != null) {
            String string = getIntent().getExtras().getString(EXTRA_SCAN_ALL);
            if (EXTRA_SCAN_ALL.equalsIgnoreCase(string)) {
                documentFinder = createFinder(true);
            } else {
                documentFinder = createFinder(false);
            }
        } else {
            documentFinder = createFinder(false);
        }

        documentFinder.setFileFindListener(this);
        documentFinder.startFind();

        tvbtnSelectAll.setOnClickListener(v -> onSelectAllClick(v));
        tvbtnRecover.setOnClickListener(v -> onRecoverClick(v));
        tvbtnRecoveredImage.setOnClickListener(v -> {
            goRecoveredList();
        });
    }

    /**
     * The hooks below let VideoListActivity and VoiceListActivity reuse this screen.
     */
    protected FileFinder createFinder(boolean scanAll) {
        // true scans with DocumentFinder and false with WeixinDocumentFinder, each under its own
        // string key.
        return scanAll ? new DocumentFinder("alldocumentlist") : new WeixinDocumentFinder("wxdocumentlist");
    }

    protected String getTypeName() {
        return "文档";
    }

    protected boolean canRecover() {
        // Recovery is allowed during a free period or with the file-recovery entitlement;
        // otherwise onRecoverClick opens the purchase screen instead of copying.
        return CacheUtil.isFreeTime() || CacheUtil.canRecoverFile();
    }

    protected ProductTypeEnum getProductType() {
        return ProductTypeEnum.TYPE_FILE_RECOVER;
    }

    protected String getRecoverDir() {
        return PathUtil.getFileRecoverDir();
    }

    protected void goRecoveredList() {
        NavigateUtil.goRecoveredDocumentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Releases the finder together with the EventBus registration when the screen closes.
        documentFinder.destroy();
    }

    @Override
    public void onFileFind(File imgFile, int totalCount, UnqliteArray list) {
        // Appends each partial batch; totalCount is the running total shown while loading.
        adapter.addFiles(list);
        setToolbarTitle("加载中(" + totalCount + "个)");
    }

    @Override
    public void onFindComplete(UnqliteArray allImgs) {
        // The final call adds the complete result, switches the title from loading to the final
        // count and hides the spinner.
        adapter.addFiles(allImgs);
        setToolbarTitle("全部" + getTypeName() + "(" + allImgs.size() + "个)");
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Non-cancelable, so a back press only leaves through the confirm button, because leaving
        // discards the scan result.
        new AlertDialog.Builder(this).setTitle("退出确认")
                .setMessage("确定要退出吗？ 再次进来需要重新扫描哦")
                .setCancelable(false)
                .setPositiveButton("确定",(dlg,which)->{
                    dlg.dismiss();
                    finish();
                })
                .setNegativeButton("取消",(dlg,which)->{
                    dlg.dismiss();
                }).show();
    }


    @Override
    public void onDocumentSelectChanged(boolean isSelected, int index, ExtFile file, int selectCount) {
        tvSelectCount.setText("已选择" + selectCount + "个");
    }


    /**
     * 全选点击事件
     */

    public void onSelectAllClick(View v) {
        // The toggle reads its state from the button label, so the label and the adapter's
        // selection must change together.
        if (tvbtnSelectAll.getText().equals("全选")) {
            adapter.selectAll();
            tvbtnSelectAll.setText("全不选");
        } else {
            adapter.cancelSelectAll();
            tvbtnSelectAll.setText("全选");
        }
    }

    /**
     * A non-static inner class used only as an EventBus event type; ImageListActivity declares its
     * own class of the same simple name, so each screen receives only its own completion event.
     */
    public class MessageRecoverImageComplete{

    }

    /**
     * 文档复制恢复完毕事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageRecoverComplete(MessageRecoverImageComplete data){
        // Runs on the main thread because of ThreadMode.MAIN, even though the event is posted from
        // inside the copy task.
        dismissPgDialog();
        showToast("恢复成功");
        adapter.cancelSelectAll();
    }

    /**
     * 恢复点击事件
     */
    public void onRecoverClick(View v) {
        // An empty selection stops here with a toast, and no dialog or task is started.
        if(adapter.getSelectedFiles().size()==0){
            showToast("请选择要恢复的" + getTypeName() + "。");
            return;
        }
        if(!canRecover()){
            goBuyProductActivity(getProductType(),false);
            return;
        }

        showPgDialog("恢复" + getTypeName(),"正在恢复" + getTypeName() + "，请稍候...");
        // The selection is read inside the task, and each file is copied to a free name from
        // getRecoveredFilePath.
        ThreadUtil.runOnMulti(()->{
            Collection<File> selectedFiles=adapter.getSelectedFiles();
            for(File f:selectedFiles){
                String recoveredFilePath=getRecoveredFilePath(f.getAbsolutePath());
                FileUtil.copyFile(f.getAbsolutePath(),recoveredFilePath);
            }

            // Posted once, after every selected file has been copied.
            postEvent(new MessageRecoverImageComplete());
        });
    }

    /**
     * 得到文件恢复的路径
     */
    public String getRecoveredFilePath(String filePath){
        String fileName=new File(filePath).getName();
        String fileNameWithoutExtension=fileName;
        String ext="";
        // Splits at the last dot: "a.tar.gz" gives "a.tar" and ".gz", a name without a dot keeps
        // an empty ext, and ".hidden" gives an empty base with ext ".hidden".
        int eindex=fileName.lastIndexOf(".");
        if(eindex!=-1){
            fileNameWithoutExtension=fileName.substring(0,eindex);
            ext=fileName.substring(eindex);
        }

        String newfileName=fileName;
        String newfilePath= getRecoverDir()+File.separator+newfileName;

        int index=1;
        // Tries the original name first, then inserts 1, 2, … before the extension until no file
        // exists: if report.pdf and report1.pdf already exist, the result is report2.pdf.
        while(new File(newfilePath).exists()&&index < Integer.MAX_VALUE){
            newfileName=fileNameWithoutExtension+index+ext;
            newfilePath=getRecoverDir()+File.separator+newfileName;
            index++;
        }

        return newfilePath;
    }
}
