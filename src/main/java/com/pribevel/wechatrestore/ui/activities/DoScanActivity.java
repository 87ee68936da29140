package com.pribevel.wechatrestore.ui.activities;

import com.pribevel.wechatrestore.core.services.VipTextProcessor;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.utils.PublicUtil;
import com.pribevel.wechatrestore.utils.ThreadUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Reads the backup file given in the "bakfilePath" extra with BackupFilesActivity's parsing and
 * account choice.
 */
public class DoScanActivity extends BackupFilesActivity {

    // Its own bus, so the BackupFilesActivity below does not receive this scan's events as well.
    private EventBus scanBus = EventBus.builder().build();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_do_scan;
    }

    @Override
    protected void initView() {
        setToolbarTitle(PublicUtil.getAppName())
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        textProcessor = new VipTextProcessor();
        scanBus.register(this);
        String bakfilePath = getIntent().getStringExtra("bakfilePath");
        showPgDialog("请稍后", "正在解析微X数据，请稍后...");
        ThreadUtil.runDbThread(() -> resolveWxData(new MsgResolveWxData(bakfilePath, getBaseContext())));
    }

    @Override
    public void postEvent(Object msg) {
        scanBus.post(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanBus.unregister(this);
    }
}
