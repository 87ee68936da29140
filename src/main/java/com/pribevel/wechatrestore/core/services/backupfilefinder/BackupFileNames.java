/*
 * Names of the files WxData loads as account databases while walking a backup folder.
 */
package com.pribevel.wechatrestore.core.services.backupfilefinder;

import java.util.Arrays;
import java.util.List;

public class BackupFileNames {

    // 每个微X账号的聊天数据库
    public static final List<String> shouldCopyFileNames = Arrays.asList("EnMicroMsg.db");
}
