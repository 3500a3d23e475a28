package com.dralaria.husa.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.dralaria.husa.R;
import com.dralaria.husa.bean.HotSearchBean;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 公共工具: 版本, 安装, 格式校验, 图片加载/压缩/上传, 时间标签, 分享, 保存图片.
 */
public class HuSaUtils {

    private static final String TAG = "com.dralaria.husa.utils.HuSaUtils";

    /** 上传/压缩时图片长边的上限(像素). */
    private static final int MAX_IMAGE_SIDE = 1280;

    private static HuSaUtils mHuSaUtils;

    private Context mContext;

    private HuSaUtils(Context context) {
        setContext(context);
    }

    public static synchronized HuSaUtils getInstance(Context context) {
        if (mHuSaUtils == null) {
            mHuSaUtils = new HuSaUtils(context);
        } else {
            mHuSaUtils.setContext(context);
        }
        return mHuSaUtils;
    }

    /** 只持有应用级 Context, 不持有 Activity. */
    private void setContext(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    private PackageInfo getPackageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 当前版本名(AndroidManifest 的 versionName), 取不到时为 "".
     */
    public String getVersion() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * 当前版本号(AndroidManifest 的 versionCode), 取不到时为 "0".
     */
    @SuppressWarnings("deprecation")
    public String getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? "0" : String.valueOf(info.versionCode);
    }

    /**
     * 打开系统安装界面安装 path 处的 apk.
     */
    public void installAPK(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (RuntimeException e) {
            // 没有安装器, 或系统不允许 file:// 地址
            Log.w(TAG, "installAPK " + path, e);
        }
    }

    /**
     * 大陆手机号: 1 开头的 11 位数字.
     */
    public boolean isMobile(String mobile) {
        return mobile != null && Pattern.matches("^1\\d{10}$", mobile);
    }

    public boolean checkEmail(String email) {
        return email != null
                && Pattern.matches("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$", email);
    }

    /**
     * 银行卡号: 16 到 19 位数字, 末位校验位符合 Luhn 算法.
     */
    public boolean checkBankCard(String cardNumber) {
        if (cardNumber == null || !Pattern.matches("^\\d{16,19}$", cardNumber)) {
            return false;
        }
        int sum = 0;
        for (int i = cardNumber.length() - 1, n = 0; i >= 0; i--, n++) {
            int d = cardNumber.charAt(i) - '0';
            if (n % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /**
     * 是否网页地址(http/https); 否则推荐地址按 husa:// 协议处理.
     */
    public boolean IsUrl(String url) {
        return url != null && Pattern.compile("^https?://\\S+$", Pattern.CASE_INSENSITIVE).matcher(url.trim()).matches();
    }

    /**
     * [0] 为设备标识: ANDROID_ID, 取不到时用首次生成并保存的随机 UUID.
     */
    public String[] getInfo() {
        String uuid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(uuid)) {
            SharedPreferences sp = mContext.getSharedPreferences("husa_device", Context.MODE_PRIVATE);
            uuid = sp.getString("device_uuid", null);
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                sp.edit().putString("device_uuid", uuid).apply();
            }
        }
        return new String[]{uuid};
    }

    /**
     * 用 Picasso 把 url 的图片加载进 imageView; url 为空时清空图片.
     */
    public void loadImage2View(ImageView imageView, String url) {
        if (TextUtils.isEmpty(url) || "null".equals(url)) {
            Picasso.with(mContext).cancelRequest(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        Picasso.with(mContext).load(url).into(imageView);
    }

    /**
     * 同 loadImage2View: 布局里的 Fresco 图片控件也由 Picasso 加载.
     */
    public void useFrescoLoadImage2View(SimpleDraweeView draweeView, String url) {
        loadImage2View(draweeView, url);
    }

    /**
     * 同 useFrescoLoadImage2View, 图片缩放并居中裁剪为 width x height 像素; url 也可以是本地图片的路径.
     */
    public void useFrescoLoadImage2View(SimpleDraweeView draweeView, String url, int width, int height) {
        if (!TextUtils.isEmpty(url) && url.startsWith("/")) {
            Picasso.with(mContext).load(new File(url)).resize(width, height).centerCrop().into(draweeView);
            return;
        }
        if (TextUtils.isEmpty(url) || "null".equals(url)) {
            loadImage2View(draweeView, url);
            return;
        }
        Picasso.with(mContext).load(url).resize(width, height).centerCrop().into(draweeView);
    }

    /**
     * 用户头像: 同 useFrescoLoadImage2View.
     */
    public void useFrescoLoadUserPhotoImage2View(SimpleDraweeView draweeView, String url) {
        loadImage2View(draweeView, url);
    }

    /**
     * 同 loadImage2View(ImageView, int): Fresco 图片控件加载本地图片资源.
     */
    public void useFrescoLoadImage2View(SimpleDraweeView draweeView, int resourceId) {
        loadImage2View(draweeView, resourceId);
    }

    /**
     * 同上, 图片缩放并居中裁剪为 size x size 像素.
     */
    public void loadImage2View(ImageView imageView, String url, int size) {
        if (TextUtils.isEmpty(url) || "null".equals(url) || size <= 0) {
            loadImage2View(imageView, url);
            return;
        }
        Picasso.with(mContext).load(url).resize(size, size).centerCrop().into(imageView);
    }

    /**
     * 用 Picasso 把本地图片资源(如等级图标)加载进 imageView.
     */
    public void loadImage2View(ImageView imageView, int resourceId) {
        Picasso.with(mContext).load(resourceId).into(imageView);
    }

    /**
     * 按路径读取本地图片并压缩: 先读尺寸, 再按 2 的幂缩小到长边不超过 1280 像素.
     * 文件读不出时返回 null.
     */
    public Bitmap getimage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = options.outWidth;
        int h = options.outHeight;
        int inSampleSize = 1;
        if (w > 0 && h > 0) {
            int longer = Math.max(w, h);
            while (longer / inSampleSize > MAX_IMAGE_SIDE) {
                inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 把图片压成 JPEG 上传到七牛, key 为 upload/image/yyyyMMdd/毫秒.jpg.
     * bitmap 为 null 时上传 0 字节, 由 UploadManager 回调失败.
     */
    public void upByte2qiniu(Bitmap bitmap, String token, UpCompletionHandler upCompletionHandler) {
        upByte2qiniu(bitmap, true, token, upCompletionHandler);
    }

    /**
     * 同上, isJPG 为 false 时压成 PNG, key 以 .png 结尾.
     */
    public void upByte2qiniu(Bitmap bitmap, boolean isJPG, String token, UpCompletionHandler upCompletionHandler) {
        byte[] data;
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(isJPG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 80, baos);
            data = baos.toByteArray();
        } else {
            data = new byte[0];
        }
        Date datetime = new Date();
        String key = "upload/image/" + new SimpleDateFormat("yyyyMMdd").format(datetime) + "/"
                + datetime.getTime() + (isJPG ? ".jpg" : ".png");
        new UploadManager().put(data, key, token, upCompletionHandler, null);
    }

    /**
     * 相对时间标签: 1 分钟内 "刚刚", 1 小时内 "N分钟前", 24 小时内 "N小时前",
     * 前一天 "昨天", 再早为 "yyyy-MM-dd".
     *
     * @param nowDate 当前时间
     * @param date    服务器时间串, "yyyy-MM-dd HH:mm:ss"(也接受 "yyyy-MM-dd HH:mm", "yyyy-MM-dd" 或毫秒数)
     * @throws ParseException date 不是上述格式
     */
    public String getDateLabel(Date nowDate, String date) throws ParseException {
        Date then = parseDate(date);
        long diff = nowDate.getTime() - then.getTime();
        long minute = 60 * 1000L;
        long hour = 60 * minute;
        if (diff < minute) {
            return "刚刚";
        }
        if (diff < hour) {
            return (diff / minute) + "分钟前";
        }
        if (diff < 24 * hour) {
            return (diff / hour) + "小时前";
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(nowDate);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar c = Calendar.getInstance();
        c.setTime(then);
        if (c.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "昨天";
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(then);
    }

    private static Date parseDate(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("null date", 0);
        }
        String s = date.trim();
        if (s.matches("\\d{10,}")) {
            return new Date(Long.parseLong(s));
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = format.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        throw new ParseException("Unparseable date: " + date, 0);
    }

    /**
     * 外部存储根目录(末尾无 "/"); 未挂载时用应用私有目录.
     */
    public String getExternalSdCardPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return mContext.getFilesDir().getAbsolutePath();
    }

    /**
     * 用系统分享面板分享文字: 标题作主题, 正文后接链接.
     */
    public void showShare(String title, String text, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            sb.append(text);
        }
        if (!TextUtils.isEmpty(url)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(url);
        }
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        Intent chooser = Intent.createChooser(intent, "分享到");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(chooser);
    }

    /**
     * 把图片存为 Pictures/husa/毫秒.jpg 并通知媒体库扫描, 然后回调 success 或 fail
     * (在调用线程上).
     */
    public void saveImageToGallery(Bitmap bitmap, SaveImageCallback callback) {
        if (bitmap == null) {
            callback.fail();
            return;
        }
        File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "husa");
        if (!appDir.exists() && !appDir.mkdirs()) {
            callback.fail();
            return;
        }
        File file = new File(appDir, System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        boolean ok;
        try {
            fos = new FileOutputStream(file);
            ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!ok) {
            file.delete();
            callback.fail();
            return;
        }
        MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()},
                new String[]{"image/jpeg"}, null);
        callback.success();
    }

    /**
     * 本地热搜词(资源 search_local_hot)加入 set.
     */
    public void getLocalHotSearch(HashSet<HotSearchBean> set) {
        for (String name : mContext.getResources().getStringArray(R.array.search_local_hot)) {
            set.add(new HotSearchBean(name));
        }
    }

    /**
     * 服务器热搜词(推荐列表各项的 recommendInfo.title)加入 set.
     */
    public void getNetHotSearch(JSONArray list, HashSet<HotSearchBean> set) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            set.add(new HotSearchBean(list.getJSONObject(i).getJSONObject("recommendInfo").getString("title")));
        }
    }

    /**
     * saveImageToGallery 的结果回调.
     */
    public interface SaveImageCallback {
        void success();

        void fail();
    }
}
