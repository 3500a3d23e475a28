/*
 * Collects the app's shared String and int constants in one interface, so any class can reference
 * them by name without creating an object or holding state. The values fall into a few groups:
 * full request endpoints, most of which share the URL_HOST prefix; short key strings such as the
 * configuration keys and file names; recommend type codes kept as numeric strings alongside int
 * content ids; and one array of storage permission names. Every value except the permission array
 * is a compile-time constant, so callers receive a copy of its value when they are compiled.
 */
package com.dralaria.husa;

/**
 * 全局常量
 *
 */
public interface Global
{

    /** 配置类 **/
	/**
	 * 限制请求验证码的请求次数
	 */
	public static final String HUSA_CONFIG_KEY_REQUEST_CHECKCODE_SIZE = "request_checkcode_size";
	/**
	 * 限制请求验证码的时间
	 */
	public static final String HUSA_CONFIG_KEY_REQUEST_CHECKCODE_TIME = "request_checkcode_time";

	/**
	 * SP中存储上传token的key
	 */
	public static final String HUSA_CONFIG_KEY_UPTOKEN = "uptoken";
	/**
	 * SP中存储上传token时间的key
	 */
	public static final String HUSA_CONFIG_KEY_UPTOKEN_TIME = "uptoken_time";

	/**
	 * SP中存储是否有网络的key
	 */
	public static final String HUSA_CONFIG_KEY_IS_CONNECT_INTERNET = "is_connect_internet";
	/**
	 * SP中存储验证码的token
	 */
	public static final String HUSA_CONFIG_KEY_CHECKCODE_TOKEN = "checkcode_token";
    /** 公共 **/
	/**
	 * 配置类存储文件名称
	 */
	public static final String HUSA_CONFIG_FILE_NAME = "husa_config";
	
	/**
	 * A second storage file name, distinct from HUSA_CONFIG_FILE_NAME; a key written under one
	 * file name is not found when reading the other.
	 */
	public static final String HUSA_CONFIG_FILE_NAME_BANNER = "banner_data";
    /**
     * Despite its _URL suffix, VERSION_DOWNLOAD_URL is a short key string like VERSION_CODE, not
     * an endpoint.
     */
    public static final String VERSION_CODE = "version_code";
    public static final String VERSION_DOWNLOAD_URL = "download_url";
    /**
     * Each endpoint holds the full address, URL_HOST plus a path, rather than being built from
     * URL_HOST, so changing the host means editing every one of these strings as well.
     */
    public static final String REQUEST_CHECKCODE_URL = "http://203.0.113.10/app/mcode/get";//请求验证码
    public static final String SUBMIT_CHECKCODE_URL = "http://203.0.113.10/app/mcode/verify"; //提交验证码
    public static final String SUBMIT_USERINFO_URL = "http://203.0.113.10/app/member/add"; // 提交注册用户数据
    public static final String USER_INFO_URL = "http://203.0.113.10/app/member/moreinfo";   //获取更多用户信息
    /**
     * Kept as a String so the leading zeros survive; parsed as a number it would become 0 and lose
     * the six-digit form.
     */
    public static final String RESPONSE_CODE_000000 = "000000";
    public static final String VERSION_CODE_URL = "http://203.0.113.10/app/verison/lastversion";//请求最新版本信息
    /**
     * Points at an image host rather than the URL_HOST address, so host changes to the API do not
     * affect it.
     */
    public static final String DEFAULT_PHOTO_LIST = "http://image.app.example/default/name_ico.png";
    /**
     * A key name, not a token value.
     */
    public static final String LOGIN_TOKEN = "login_token";
    public static final String LOGIN_URL = "http://203.0.113.10/app/member/login"; // 用户登陆
    public static final String FORGETPWD_URL = "http://203.0.113.10/app/member/forgetpwd"; //忘记密码
    /**
     * Holds the same value as REQUEST_QINIU_UP_TOKEN_URL further down, so either name reaches the
     * same endpoint.
     */
    public static final String UP_TOKEN_URL = "http://203.0.113.10/app/upload/getUpToken"; // 获取七牛上传给token

    /**
     * An int, so it is compared with == where the surrounding String constants need equals.
     */
    public static final int RESULT_CODE_USERCORE_UPDAT_NICKNAME = 100;

    public static final String ARTICLE_ACTEGOREY_LIST = "article_actegorey_list";
    public static final String ARTICLE_CTEGOREY_LIST_URL = "http://203.0.113.10/app/article/categorylist";
    /**
     * Article, discuss and reply endpoints come in list, add and del sets that differ only in
     * their last path segments.
     */
    public static final String ARTICLE_LIST_URL = "http://203.0.113.10/app/article/list";
    public static final String ARTICLE_DETAIL_URL = "http://203.0.113.10/app/article/detail";
    public static final String ARTICLE_COLLECTION_URL = "http://203.0.113.10/app/article/collection";
    public static final String ARTICLE_DISCUSS_ADD_URL = "http://203.0.113.10/app/article_discuss/add";
    public static final String ARTICLE_DISCUSS_LIST_URL = "http://203.0.113.10/app/article_discuss/list";
    public static final String ARTICLE_DISCUSS_DEL_URL = "http://203.0.113.10/app/article_discuss/del";
    public static final String ARTICLE_REPLY_ADD_URL = "http://203.0.113.10/app/article_reply/add";
    public static final String ARTICLE_REPLY_LIST_URL = "http://203.0.113.10/app/article_reply/list";
    public static final String ARTICLE_REPLY_DEL_URL = "http://203.0.113.10/app/article_reply/del";

    /**
     * Key strings for user profile fields, named after the field each one labels.
     */
    public static final String USER_INFO = "user_info";
    public static final String USER_ICON = "user_icon";
    public static final String USER_NICKNAME = "user_nickname";
    public static final String USER_HSB = "";
    public static final String USER_RMB = "";
    public static final String USER_MOBILE = "user_mobile";
    public static final String USER_UID = "user_uid";
    public static final String USER_ADDRESS = "user_address";

    //获取用户信息接口
    public static final String USER_WALLET_INFO_URL = "http://203.0.113.10/app/member/wallet_info"; // 用户钱包信息
    /**
     * Nickname, info and portrait changes each have their own endpoint instead of sharing one
     * update call.
     */
    public static final String USER_UPDATA_NICKNAME_URL = "http://203.0.113.10/app/member/changenickname"; // 更改用户昵称
    public static final String USER_CHANGE_INFO_URL = "http://203.0.113.10/app/member/changeinfo";
    public static final String USER_UPDATA_CHANGEPORTRAIT_URL="http://203.0.113.10/app/member/changeicon";


    /**
     * Recommend constants come in two kinds, String type codes like this one and int content ids;
     * the differing types keep a code from being passed where an int id is expected.
     */
    public static final String RECOMMEND_HOME_BANNER = "2";//广告类型
    public static final String RECOMMEND_HOME_YH = "home_yh";
    public static final int RECOMMEND_HOME_YH_ID = 13;//优惠内容id
    public static final String RECOMMEND_HOME_HSQ = "";
    public static final int RECOMMEND_HOME_HSQ_ID = 14;//圈子 id
    public static final String RECOMMEND_HOME_DH = "home_dh";//多缓分类
    public static final int RECOMMEND_HOME_DH_ID = 15;//多缓分类id
    public static final int RECOMMEND_HOME_HOT_THREAD_ID = 17; //热门帖子
    public static final int RECOMMEND_HOME_ARTICLE_ID = 19;  //头条
    public static final String RECOMMEND_THREAD =  "6";

    //基础推荐接口
    public static final String RECOMMEND_LIST_URL = "http://203.0.113.10/app/recommend/list";
    /**
     * Key strings for home page lists, separate from the type codes and ids above.
     */
    public static final String HOME_BANNER_LIST="home_banner_list";
    public static final String RECOMMEND_HOME_HOT_THREAD  = "home_hot_thread";
    public static final String RECOMMEND_HOME_ARTICLE = "home_article";
    public static final String GOODS_RECOMMEND = "goods_recommend";

    public static final String MISSION_BANNER_LIST="mission_banner_list";
    /**
     * Like the other type codes, a String, even though its text is a digit.
     */
    public static final String RECOMMEND_MISSION_BANNER = "4";//广告类型


    /**  话题类接口文档  **/
    public static final String TOPIC_LIST_URL = "http://203.0.113.10/app/topic/list";
    /**
     * Topic detail, follow and sign share the topic/ path and differ only in the last segment.
     */
    public static final String TOPIC_DETAIL_URL = "http://203.0.113.10/app/topic/detail";
    public static final String TOPIC_DETAIL_FOLLOW_URL = "http://203.0.113.10/app/topic/follow";
    public static final String TOPIC_DETAIL_SIGN_URL = "http://203.0.113.10/app/topic/sign";
    public static final String TOPIC_MY_LIST_URL = "http://203.0.113.10/app/topic/mylist";
    /**
     * Another String type code, alongside RECOMMEND_THREAD and RECOMMEND_HOME_BANNER.
     */
    public static final String RECOMMEND_TOPIC = "5";


    /**
     * Shop reply and discuss endpoints sit under the shangjia path, unlike the thread reply and
     * discuss endpoints further down.
     */
    public static final String SHOP_INDUSTRY_LIST_URL = "http://203.0.113.10/app/shangjia/industrylist";
    public static final String SHOP_LIST_URL = "http://203.0.113.10/app/shangjia/list";
    public static final String SHOP_DETAIL_URL = "http://203.0.113.10/app/shangjia/detail";
    public static final String SHOP_REPLY_URL = "http://203.0.113.10/app/shangjia/shangjia_reply/list";
    public static final String SHOP_REPLY_ADD_URL = "http://203.0.113.10/app/shangjia/shangjia_reply/add";
    public static final String SHOP_DISCUSS_ADD_URL = "http://203.0.113.10/app/shangjia/shangjia_discuss/add";
    public static final String SHOP_DISCUSS_LIST_URL = "http://203.0.113.10/app/shangjia/shangjia_discuss/list";

    public static final String SHOP_RECOMMEND_LIST = "shop_recommend";
    public static final String SHOP_CATEGOREY_LIST = "shop_category";
    public static final String SHOP_BANNER_LIST = "shop_banner_list";
    public static final String SHOP_AD_RECOMMEND_LIST = "";
    /**
     * RECOMMEND_SHOP_BANNER shows that codes can run to two digits while staying Strings.
     */
    public static final String RECOMMEND_MEMBER = "7";//会员推荐
    public static final String RECOMMEND_MISSION = "8";//任务推荐
    public static final String RECOMMEND_SHOP_BANNER = "16";



    /**
     * mylist and list differ only in their last path segment.
     */
    public static final String MISSION_LIST_URL = "http://203.0.113.10/app/mission/list";
    public static final String MISSION_MYLIST_URL = "http://203.0.113.10/app/mission/mylist";
    public static final String MISSION_DETAIL_URL = "http://203.0.113.10/app/mission/detail";
    public static final String MISSION_LINGQU_URL = "http://203.0.113.10/app/mission/lingqu";


    public static final String GOODS_LIST_URL = "http://203.0.113.10/app/goods/list";
    public static final String GOODS_DETAIL_URL = "http://203.0.113.10/app/goods/detail";
    /**
     * Buying and listing orders use separate endpoints under order/.
     */
    public static final String ORDER_BUY_URL = "http://203.0.113.10/app/order/buy";    // 订单购买地址
    public static final String ORDER_LIST_URL = "http://203.0.113.10/app/order/mylist";  // 订单列表

    public static final String MESSAGE_LIST_URL = "http://203.0.113.10/app/message/list";  // 消息列表
    /**
     * Differs from MESSAGE_LIST_URL only in its last path segment.
     */
    public static final String MESSAGE_BBS_LIST_URL = "http://203.0.113.10/app/message/bbslist";  // 消息列表

    public static final String FEED_BACK_URL = "http://203.0.113.10/app/feedback/add";



    /** 帖子类接口文档   **/
    public static final String THREAD_DETAIL_URL = "http://203.0.113.10/app/thread/detail";
    public static final String THREAD_ADD_URL = "http://203.0.113.10/app/thread/add";
    public static final String THREAD_LIST_URL = "http://203.0.113.10/app/thread/list";
    /**
     * Discuss and reply removal use a fakedel path, while the article discuss and reply removal
     * above use del.
     */
    public static final String DISCUSS_FAKEDEL_URL="http://203.0.113.10/app/discuss/fakedel";

    public static final String  THREAD_COLLECTION_URL = "http://203.0.113.10/app/thread/collection";

    public static final String REPLY_FAKEDEL_URL = "http://203.0.113.10/app/reply/fakedel";
    public static final String  REPLY_ADD_URL = "http://203.0.113.10/app/reply/add";
    /**
     * A key string next to its String type code, following the banner pattern of the home and
     * mission groups.
     */
    public static final String  THREAD_BANNER_LIST = "thread_banner_list";
    public static final String  RECOMMEND_THREAD_BANNER = "3";//广告类型
    public static final String  REPLY_LIST_URL = "http://203.0.113.10/app/reply/list";
    public static final String  DISCUSS_LIST_URL = "http://203.0.113.10/app/discuss/list";
    public static final String  THREAD_HOTLIST_URL = "http://203.0.113.10/app/thread/hotlist";
    public static final String  DISCUSS_ADD_URL = "http://203.0.113.10/app/discuss/add";

    public static final String  REPLY_GAG_URL = "http://203.0.113.10/app/reply/gag";


    /**
     * Same value as UP_TOKEN_URL above.
     */
    public static final String  REQUEST_QINIU_UP_TOKEN_URL="http://203.0.113.10/app/upload/getUpToken";  //请求七牛uptToken




    public static final String RECOMMEND_GOODS = "10";
    /**
     * An int id paired with the String code RECOMMEND_GOODS, matching the code and id split used
     * for the home constants.
     */
    public static final int RECOMMEND_GOODS_AD = 18; //推荐商品 轮播图




    /**
     * Key names for boolean flags, not the flags themselves.
     */
    public static final String IS_FIRST_INTO_APP = "is_first_into_app";
    public static final String IS_LOGIN = "is_login";
    /** 接口 **/
    /**
     * 服务器地址
     */
    public static final String URL_HOST = "http://203.0.113.10/app";

    /** 读写外部存储的权限 **/
    String[] PERMISSIONS_STORAGE = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

}
