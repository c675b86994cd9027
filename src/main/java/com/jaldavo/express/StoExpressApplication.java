/*
 * Application subclass that, when the process starts, sets up the JPush push client with debug
 * logging, the xUtils framework, and the Universal Image Loader singleton, in that order.
 */
package com.jaldavo.express;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import org.xutils.x;

public class StoExpressApplication extends Application {


    /**
     * Image loader settings: five loader threads at priority 4, one cached size per image in
     * memory, MD5-named disk files, and a 50 * 1024 * 1024 = 52,428,800 byte disk cache. LIFO
     * order serves the newest request first.
     */
    public static void initImageLoader(Context context) {
        //设置缓存的详细参数
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(5)
                .threadPriority(4)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // The singleton has to be initialised here before any other code calls
        // ImageLoader.getInstance() to load images.
        ImageLoader.getInstance().init(config);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        JPushInterface.setDebugMode(true); //启动日志
        JPushInterface.init(this);// 初始化 JPush
        x.Ext.init(this);
        initImageLoader(getApplicationContext());
    }
}
