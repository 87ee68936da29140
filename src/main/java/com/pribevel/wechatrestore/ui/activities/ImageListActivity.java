/*
 * Scans for images, shows them in a four-column selectable grid and copies the chosen ones to the
 * recovered-image folder, saving each copy to the gallery. initView builds the grid and starts the
 * ImageFinder from createImageFinder. onFileFind and onFindComplete feed the adapter and the
 * toolbar title. The recover button checks the selection and the entitlement, runs the copy loop
 * through ThreadUtil, then posts an event that the main-thread subscriber uses to close the
 * progress dialog and clear the selection. onDestroy ends both the EventBus registration and the
 * finder.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.core.services.commonfinder.ExtFile;
import com.pribevel.wechatrestore.core.services.commonfinder.FileFinder;
import com.pribevel.wechatrestore.core.services.commonfinder.ImageFinder;
import com.pribevel.wechatrestore.core.services.commonfinder.WeixinImageFinder;
import com.pribevel.wechatrestore.http.ProductTypeEnum;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.WxRApplication;
import com.pribevel.wechatrestore.ui.adapters.ImageListAdapter;
import com.pribevel.wechatrestore.ui.modules.GlideApp;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.FileUtil;
import com.pribevel.wechatrestore.utils.ImageUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.ThreadUtil;
import com.xsl.unqlite.UnqliteArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageListActivity extends BaseActivity implements FileFinder.FileFindListener,
        ImageListAdapter.ImageSelectChangedListener {
    private ImageListAdapter adapter;
    private RecyclerView rvImageList;
    private TextView tvbtnSelectAll;
    private TextView tvbtnRecover;
    private ViewGroup loadingView;
    private TextView tvSelectCount;
    private TextView tvbtnRecoveredImage;
    private List<File> tempImgs=new ArrayList<>();
    private ImageFinder imageFinder;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_imagelist;
    }

    @Override
    protected void initView() {
        super.initView();

        // Paired with the unregister in onDestroy so the completion event reaches
        // onImageRecoverComplete.
        EventBus.getDefault().register(this);
        setToolbarTitle("加载中(0)")
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);


        tvbtnSelectAll=findViewById(R.id.tvbtnSelectAll);
        tvbtnRecover=findViewById(R.id.tvbtnRecover);
        tvSelectCount=findViewById(R.id.tvSelectCount);

        tvbtnRecoveredImage=findViewById(R.id.tvbtnRecoveredImage);

        rvImageList=findViewById(R.id.rvImagelist);
        rvImageList.setLayoutManager(new GridLayoutManager(this,4));

        DisplayMetrics dm=this.getResources().getDisplayMetrics();

        // Each cell gets a quarter of the screen width to match the four grid columns; a 1080 px
        // wide screen gives 270 px cells.
        adapter=new ImageListAdapter(false,dm.widthPixels/4);
        adapter.setImageSelectChangedListener(this);
        rvImageList.setAdapter(adapter);

        rvImageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    // Idle scrolling always resumes loading, even after a fast fling paused it.
                    GlideApp.with(WxRApplication.getContext()).resumeRequests();
                }
            }
        });

        rvImageList.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // The two thresholds form a gap: above 8000 px/s loading pauses, below 4000 it
                // resumes, and in between the current state is kept.
                int absVel=Math.abs(velocityY);
                if(absVel>8000) {
                    GlideApp.with(WxRApplication.getContext()).pauseAllRequests();
                }

                if(absVel<4000) {
                    GlideApp.with(WxRApplication.getContext()).resumeRequests();
                }

                // Returning false leaves the fling itself to RecyclerView.
                return false;
            }
        });


        loadingView=findViewById(R.id.loadingView);
        loadingView.setVisibility(View.VISIBLE);




        // This screen scans only the WeChat folders; RecoverActivity scans the whole card.
        imageFinder=createImageFinder();
        imageFinder.setFileFindListener(this);
        imageFinder.startFind();

        tvbtnSelectAll.setOnClickListener(v -> onSelectAllClick(v));
        tvbtnRecover.setOnClickListener(v -> onRecoverClick(v));

        tvbtnRecoveredImage.setOnClickListener(v -> {
            NavigateUtil.goRecoveredImageActivity(this);
        });

    }

    /**
     * An overridable hook; the default scans with WeixinImageFinder under its own string key.
     */
    protected ImageFinder createImageFinder() {
        return new WeixinImageFinder("wximagelist");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Releases the finder along with the EventBus registration when the screen closes.
        imageFinder.destroy();
    }

    @Override
    public void onBackPressed() {
        // Non-cancelable, so leaving, which discards the scan result, needs an explicit confirm.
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
    public void onFileFind(File imgFile, int totalCount, UnqliteArray list) {
        // Appends each partial batch; totalCount is the running number shown while loading.
        adapter.addImages(list);
        setToolbarTitle("加载中("+ totalCount +"张)");
    }

    @Override
    public void onFindComplete(UnqliteArray allImgs) {
        // The final call adds the full result, hides the spinner and shows the final count.
        adapter.addImages(allImgs);
        loadingView.setVisibility(View.GONE);
        setToolbarTitle("全部图片(" + allImgs.size() + "张)");
    }

    @Override
    public void onImageSelectChanged(boolean isSelected, int index, File image, int selectCount) {
        tvSelectCount.setText("已选择"+selectCount+"张");
    }


    /**
     * 全选点击事件
     */

    public void onSelectAllClick(View v){
        // The toggle state comes from the button label, so the label must always match what the
        // adapter has selected.
        if(tvbtnSelectAll.getText().equals("全选")){
            adapter.selectAll();
            tvbtnSelectAll.setText("全不选");
        }else{
            adapter.cancelSelectAll();
            tvbtnSelectAll.setText("全选");
        }
    }

    /**
     * A separate type from DocumentListActivity's class of the same simple name, so only this
     * screen's subscriber receives it.
     */
    public class MessageRecoverImageComplete{

    }

    /**
     * 图片复制恢复完毕事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageRecoverComplete(MessageRecoverImageComplete data){
        // Delivered on the main thread by ThreadMode.MAIN, even though the event is posted from
        // the copy task.
        dismissPgDialog();
        showToast("恢复成功");
        adapter.cancelSelectAll();
    }

    /**
     * 恢复点击事件
     */
    public void onRecoverClick(View v){
        // An empty selection stops with a toast, and no dialog or task starts.
        if(adapter.getSelectedImages().size()==0){
            showToast("请选择要恢复的图片。");
            return;
        }
        // Blocks only when both checks fail: a free period or the image entitlement is enough;
        // otherwise the purchase screen opens and nothing is copied.
        if(!CacheUtil.isFreeTime()&&!CacheUtil.canRecoverImage()){
            goBuyProductActivity(ProductTypeEnum.TYPE_IMAGE_RECOVER,false);
            return;
        }

        showPgDialog("恢复图片","正在恢复图片，请稍候...");
        ThreadUtil.runOnMulti(()->{
            Collection<File> selectedImages=adapter.getSelectedImages();
                    for(File f:selectedImages){
                        // Each copy gets a random UUID name with dashes removed, 32 hex
                        // characters, plus the ExtFile extension; the cast requires every selected
                        // item to be an ExtFile.
                        String filename=UUID.randomUUID().toString().replace("-","")
                                +((ExtFile)f).getExtension();
                        String recoveredImgpath= PathUtil.getRecoveredImageDir()+File.separator+filename;
                        FileUtil.copyFile(f.getAbsolutePath(),recoveredImgpath);
                        //保存到相册中
                        ImageUtil.saveImageToGallery(this,recoveredImgpath);
                    }

            // Posted once, after all selected images have been copied.
            postEvent(new MessageRecoverImageComplete());
        });
    }

}
