package com.galsalor;

/**
 * 应用资源引用类
 * 定义了可绘制资源和字符串资源的ID
 */
public final class R {
    /**
     * 可绘制资源ID定义
     */
    public static final class drawable {
        /**
         * 应用图标资源ID
         */
        public static final int ic_launcher = 0x7f010000;
    }
    
    /**
     * 字符串资源ID定义
     */
    public static final class string {
        /**
         * 应用名称资源ID
         */
        public static final int app_name = 0x7f020000;
    }
}
