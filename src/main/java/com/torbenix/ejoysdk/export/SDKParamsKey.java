/*
 * Constants only: the string keys under which callers pass init, login, pay and handler parameters
 * into the SDK, language tag values, and single-bit feature flags. They are grouped into nested
 * final classes, so each group is referenced by its class name. Nothing here reads or validates
 * the values.
 */
package com.torbenix.ejoysdk.export;

/**
 * 由外部传入SDK的参数
 */
public class SDKParamsKey {
    public static final class Init {
        public static final String KEY_GAMEID = "game_id";
        public static final String KEY_LANG = "lang";
        public static final String KEY_ENV = "env";
        public static final String KEY_DEBUG = "open_log";
        public static final String KEY_DISTRICT = "district";
        public static final String KEY_REGION = "region";
        public static final String KEY_OVERSEAS= "overseas";
        public static final String KEY_PUBLISH_AREA = "publish_area";

        /**
         * Init.KEY_PRODUCT_ID maps to "server_env", while Pay.KEY_PRODUCT_ID maps to "product_id",
         * so the two must always be qualified by their nested class.
         */
        public static final String KEY_PRODUCT_ID = "server_env";   // 该登陆类型的服务端信息

        public static final String KEY_SERVER_DOMAIN = "server_domain"; // ejoy 服务地址

        /**
         * 是否打开界面管理中的 检查新版本功能
         */
        public static final String KEY_OPEN_APP_VERSION_UPDATE_CHECK = "open_app_version_update_check";

        public static final String KEY_FEATURES = "features";
    }

    /**
     * Each flag is a distinct bit, and every bit from 0x1 to 0x100 is used exactly once, so flags
     * combine with bitwise OR and are tested with AND; for example SUPPORT_LOGIN_TO_PLATFORM |
     * SUPPORT_CHAT is 0x9, and 0x9 & SUPPORT_FRIEND is 0.
     */
    public static final class Features {
        public static final int SUPPORT_LOGIN_TO_PLATFORM = 0x1;
        public static final int SUPPORT_ANNOUNCEMENT = 0x2;
        public static final int SUPPORT_FRIEND = 0x4;
        public static final int SUPPORT_CHAT = 0x8;
        public static final int SUPPORT_SENSITIVE = 0x10;
        public static final int SUPPORT_PUSH = 0x20;
        public static final int SUPPORT_AGE = 0x40;
        /**
         * SUPPORT_BADGE takes the higher bit 0x100 although it is listed before SUPPORT_FAVOR's
         * 0x80; any added flag needs a bit not yet used, the next free one being 0x200.
         */
        public static final int SUPPORT_BADGE = 0x100;
        public static final int SUPPORT_FAVOR = 0x80;
    }

    public static final class Lang {
        public static final String ZH_HANS = "zh-hans";
        public static final String ZH_HANT = "zh-hant";
        public static final String EN = "en";
    }

    public static final class Login {
        public static final String KEY_LOGIN_TYPE = "login_vendor";
        public static final String KEY_LOGIN_SERVER = "login_server";
        public static final String KEY_GAME_SERVER = "game_server";
        public static final String KEY_SERVER_ID = "server_id";
        public static final String KEY_PLAYER_ID = "player_id";
        public static final String KEY_PLAYER_NAME = "player_name";
    }

    public static final class Pay {
        public static final String KEY_METHOD = "pay_vendor";
        public static final String KEY_PRODUCT_ID = "product_id";   // 商品ID
        public static final String KEY_COUNT = "count";             // 购买数量
        public static final String KEY_EXT = "ext";                 // 透传参数
    }

    public static final class Handler {
        public static final String KEY_PUSH = "pushHandler";    // 推送事件处理器
    }
}
