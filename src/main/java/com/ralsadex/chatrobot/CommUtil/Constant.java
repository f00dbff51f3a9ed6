/*
 * Holds app-wide constants: server endpoint URLs, numeric type and result codes, stored-value key
 * names, spoken command phrases and action strings. Most endpoints are built by joining one of two
 * base prefixes with a path, so editing a prefix moves every endpoint built from it. All members
 * are static final constant expressions, inlined into the classes that use them, so those classes
 * must be rebuilt after a value changes.
 */
package com.ralsadex.chatrobot.CommUtil;

public class Constant {
    /**
     * Standalone URL, not derived from either base prefix.
     */
    public static final String CRASH_LOG_UPLOAD_URL = "http://203.0.113.10:8099/loggger/create";
    /**
     * Ends with "/", so paths are appended without a leading slash. For example, BOOK_LOAD_API
     * becomes this prefix followed by "api/v1/getbookdetail".
     */
    public static final String SERVER_ALIYUN_PORT1 = "http://ebook1.bookapp.example:5000/";
    /**
     * Also ends with "/". Almost every path joined to it starts with "ebook-api/".
     */
    public static final String SERVER_ALIYUN_PORT2 = "http://ebook2.bookapp.example:5001/";

    /**
     * The "api/v1/" path group; the electronic-book counterparts below use "api/ebook/".
     */
    public static final String BOOK_LOAD_API            = SERVER_ALIYUN_PORT1 + "api/v1/getbookdetail";
    public static final String GET_SEARCH_BOOK_API = SERVER_ALIYUN_PORT1 + "api/ebook/bookquery";

    public static final String GET_OSS_INFO_API         = SERVER_ALIYUN_PORT1 + "api/ebook/getossurl";//获取oss上传图片token
    public static final String COVER_DETECT_API         = SERVER_ALIYUN_PORT1 + "api/v1/uploadcover";//上传照片截图
    /**
     * Ends with "/" so a relative path can be appended directly. It equals the second prefix plus
     * "ebook-api/", which is why REPORT_MESSAGE_READ_API equals this value plus
     * "messagestation/markreadmessage".
     */
    public static final String DOWNLOAD_PREFIX          = SERVER_ALIYUN_PORT2 + "ebook-api/";//下载连接


    //电纸书
    public static final String ELEC_BOOK_LOAD_API            = SERVER_ALIYUN_PORT1 + "api/ebook/getbookdetail";
    /**
     * Counterparts of TCL_NLP_CHAT_API and TCL_NLP_ASK_ANSWER_API, with "api/ebook/" in place of
     * "api/v1/".
     */
    public static final String ELEC_TCL_NLP_CHAT_API        = SERVER_ALIYUN_PORT1 + "api/ebook/uploadquestion";
    public static final String ELEC_TCL_NLP_ASK_ANSWER_API = SERVER_ALIYUN_PORT1 + "api/ebook/uploadanswer";
    public static final String GET_BOOK_RECOMMEND_LIST = SERVER_ALIYUN_PORT1 + "api/ebook/getrecommendbooks";
    public static final String GET_BOOK_RELATION_LIST = SERVER_ALIYUN_PORT1 + "api/ebook/getdetailbelow";
    public static final String GET_BOOK_CLICK_LIKE_API = SERVER_ALIYUN_PORT1 + "api/ebook/clicklikes";
    public static final String GET_BOOK_HAS_LIKED_API = SERVER_ALIYUN_PORT1 + "api/ebook/getclicklikes";
    public static final String GET_BOOKSHELF_LIST_API = SERVER_ALIYUN_PORT1 + "api/ebook/getebookcase";
    public static final String GET_BOOK_COLLECT_API = SERVER_ALIYUN_PORT1 + "api/ebook/bookcollect";
    public static final String SET_BOOK_COLLECT_CANCEL = SERVER_ALIYUN_PORT1+"api/ebook/bookcollectcancel";
    /**
     * These three share "gethomepage/" and differ only in the last segment: read, next, collect.
     */
    public static final String GET_USER_HISTORY_BOOKS_API = SERVER_ALIYUN_PORT1 +"api/ebook/gethomepage/read";
    public static final String GET_USER_NEXT_BOOKS_API = SERVER_ALIYUN_PORT1 +"api/ebook/gethomepage/next";
    public static final String GET_USER_FAVORITE_BOOKS_API = SERVER_ALIYUN_PORT1 +"api/ebook/gethomepage/collect";
    public static final String GET_BOOK_CATEGORY = SERVER_ALIYUN_PORT1 +"api/ebook/getageseries";
    public static final String GET_APK_INFO            = SERVER_ALIYUN_PORT1 + "api/ebook/apkupdate_ebook";
    public static final String REPORT_MESSAGE_READ_API         = SERVER_ALIYUN_PORT2 + "ebook-api/messagestation/markreadmessage";
    public static final String GET_ERROR_DICT_API = SERVER_ALIYUN_PORT1 + "api/ebook/getconvertdict";

    /**
     * Two inner-book kinds, 0 and 1.
     */
    public static final int ELEC_INNER_BOOK_TYPE_NORMAL = 0;
    public static final int ELEC_INNER_BOOK_TYPE_ROLEPLAY = 1;

    public static final String GET_ASR_TOKEN             = SERVER_ALIYUN_PORT1 + "api/v1/getasrtoken";
    public static final String TCL_NLP_CHAT_API             = SERVER_ALIYUN_PORT1 + "api/v1/uploadquestion";
    public static final String TCL_NLP_ASK_ANSWER_API   = SERVER_ALIYUN_PORT1 + "api/v1/uploadanswer";


    /**
     * Same string as GET_USER_TOKEN, so editing one leaves the other unchanged.
     */
    public static final String GET_TOKEN_API            = SERVER_ALIYUN_PORT2 + "ebook-api/auth/token";
    public static final String USER_REGISTER_API        = SERVER_ALIYUN_PORT2 + "ebook-api/auth/register";
    public static final String USER_LOGIN_API           = SERVER_ALIYUN_PORT2 + "ebook-api/auth/login";
    public static final String USER_WX_CONFIRM_API      = SERVER_ALIYUN_PORT2 + "ebook-api/wechatlogin/wechatvalidate";
    public static final String USER_PAY_ORDER_GET_API   = SERVER_ALIYUN_PORT2 + "ebook-api/order/getwechatorder";
    public static final String USER_PAY_QUERY_RESULT_API= SERVER_ALIYUN_PORT2 + "ebook-api/order/wechatorderquery";
    public static final String USER_GET_VIP_CARDS_API   = SERVER_ALIYUN_PORT2 + "ebook-api/order/getvipcards";

    public static final String USER_INVITE_CODE_API     = SERVER_ALIYUN_PORT2 + "ebook-api/user/getCouponcode";
    public static final String USER_PUDATE_COUPONCODE_API     = SERVER_ALIYUN_PORT2 + "ebook-api/user/updateCouponcode";
    /**
     * Unlike the two base prefixes, it has no trailing "/", so anything appended must start with
     * "/".
     */
    public static final String WEB_MANAGER_PREFIX       = "http://ebookweb.bookapp.example:8082/ebook-web";
    /**
     * Appending "" leaves it identical to WEB_MANAGER_PREFIX.
     */
    public static final String WX_VIP_CARD_URL_API      = WEB_MANAGER_PREFIX+"";
    /**
     * Ends at "userId=", so callers must append the id themselves. For example, appending "42"
     * gives "...ebook-api/app/share?userId=42".
     */
    public static final String WX_SHARE_URL_API         = SERVER_ALIYUN_PORT2 + "ebook-api/app/share?userId=";



    public static final String USER_QUERY_PASSWORD_API  = SERVER_ALIYUN_PORT2 + "ebook-api/auth/queryPassword";
    public static final String USER_UPDATE_PASSWORD_API  = SERVER_ALIYUN_PORT2 + "ebook-api/auth/updatePassword";
    public static final String USER_LOGOUT              =  SERVER_ALIYUN_PORT2 + "ebook-api/auth/logout";
    public static final String GET_USER_MESSAGE_API     = SERVER_ALIYUN_PORT2+"ebook-api/messagestation/getmessage";
    /**
     * Resolves to the same URL as USER_CENTER_GET_USER_INFO. Likewise, GET_BOOK_UPLOAD_USER_STAR
     * equals USER_CENTER_UPDATE_STARS, and GET_BOOK_STAR_SCORE equals USER_CENTER_GET_EBOOK_STARS.
     * Each is a separate constant, so a change must be made in every copy.
     */
    public static final String GET_BOOK_GET_USER_INFO = SERVER_ALIYUN_PORT2 + "ebook-api/user/get";
    public static final String GET_BOOK_UPLOAD_USER_STAR = SERVER_ALIYUN_PORT2 + "ebook-api/user/saveUserStar";
    public static final String GET_BOOK_STAR_SCORE = SERVER_ALIYUN_PORT2 + "ebook-api/user/getUserBookStar";
    public static final String GET_PERIODIC_REWARDS = SERVER_ALIYUN_PORT2 + "ebook-api/ebook/uploaduserreadbook";
    public static final String USER_CENTER_GET_USER_INFO = SERVER_ALIYUN_PORT2 + "ebook-api/user/get";
    public static final String USER_CENTER_UPDATE_USER_INFO = SERVER_ALIYUN_PORT2 + "ebook-api/user/update";
    public static final String USER_CENTER_UPLOAD_ICON = SERVER_ALIYUN_PORT2 + "ebook-api/user/updatePicture";
    /**
     * Same URL as GET_USER_TOTAL_STAR_INFO and GET_USER_STAR_TOTAL.
     */
    public static final String USER_CENTER_GET_TOTAL_STARS = SERVER_ALIYUN_PORT2 + "ebook-api/user/getUserStarTotal";
    public static final String USER_CENTER_GET_EBOOK_STARS = SERVER_ALIYUN_PORT2 + "ebook-api/user/getUserBookStar";
    public static final String USER_CENTER_STAR_EXCHANGE = SERVER_ALIYUN_PORT2 + "ebook-api/user/starexchange";
    public static final String USER_CENTER_GET_USER_RANK = SERVER_ALIYUN_PORT2 + "ebook-api/user/getUserRank";
    public static final String USER_CENTER_GET_STAR_CARDS = SERVER_ALIYUN_PORT2 + "ebook-api/user/getstarcards";
    public static final String USER_CENTER_GET_USER_REPORT = SERVER_ALIYUN_PORT2 + "ebook-api/user/getUserReport";
    public static final String USER_CENTER_UPDATE_STARS = SERVER_ALIYUN_PORT2 + "ebook-api/user/saveUserStar";

    public static final String SAVE_ADDRESS = SERVER_ALIYUN_PORT2 + "ebook-api/user/saveAddress";
    public static final String GET_ADDRESS = SERVER_ALIYUN_PORT2 + "ebook-api/user/getAddress";
    public static final String GET_USER_TOKEN = SERVER_ALIYUN_PORT2 + "ebook-api/auth/token";
    public static final String GET_USER_WEEK_RANK = SERVER_ALIYUN_PORT2 + "ebook-api/user/getUserWeekRank";
    public static final String GET_USER_TOTAL_STAR_INFO = SERVER_ALIYUN_PORT2 + "ebook-api/user/getUserStarTotal";
    public static final String GET_USER_STAR_TOTAL = SERVER_ALIYUN_PORT2 + "ebook-api/user/getUserStarTotal";




    /**
     * The guest type is -1, the only negative value, so it sorts below normal (0) and VIP (1).
     */
    public static final int USER_TYPE_GUEST             =-1;
    public static final int USER_TYPE_NORMAL            = 0;
    public static final int USER_TYPE_VIP               = 1;

    /**
     * Charge types and book types below both use 0 and 1, so the codes can only be told apart by
     * context.
     */
    public static final int BOOK_CHARGE_TYPE_FREE  = 0;
    public static final int BOOK_CHARGE_TYPE_VIP     = 1;

    public static final int BookTypePaper = 0;
    public static final int BookTypeElec = 1;

    /**
     * Sound playback outcomes: 0 for completion, 1 for error.
     */
    public static final int SOUND_PLAY_CODE_COMPLETE = 0;
    public static final int SOUND_PLAY_CODE_ERROR = 1;

    public static final String RESOURCE_CREATE_TIME_KEY = "resource_create_time";

    public static final String HEAD_ICON_NAME = "head_icon.jpg";
    /**
     * Only these string values act as keys, so changing a value, not a constant name, changes
     * which stored entry is read.
     */
    public static final String KeyUserID = "user_id";
    public static final String KeyUserName = "user_name";
    public static final String KeyUserPassword = "user_password";
    public static final String KeyUserToken = "user_token";
    public static final String KeyLastSelectedBookCategory = "last_book_category";
    public static final String KeyLastSelectedBookLevel = "last_book_level";
    //语音指令
    public static final String CMD_I_DONT_KNOW = "i don't know";
    /**
     * All phrases are lowercase and have no punctuation, matching the recognizer's ASR_PTT "0"
     * setting, which returns results without punctuation.
     */
    public static final String CMD_EXIT = "exit";
    public static final String CMD_NEXT_PAGE = "next page";
    public static final String CMD_PREV_PAGE = "previous page";
    public static final String CMD_NEXT_QUESTION = "next question";
    public static final String CMD_PREV_QUESTION = "previous question";
    public static final String CMD_REPEAT_ANSWER = "repeat the answer";
    public static final String CMD_REPEAT_QUESTION = "repeat the question";
    public static final String CMD_FIRST_PAGE = "first page";
    public static final String CMD_LAST_PAGE = "last page";
    public static final String CMD_ROLE_PLAY = "role play";
    public static final String CMD_QandA = "q and a";
    public static final String CMD_REVIEW = "review page";
    public static final String CMD_CHG_BOOK = "change a book";
    public static final String CMD_BACK = "back";

    /**
     * 0 selects all ages; 1 to 5 select a single level.
     */
    public static final int USER_AGE_SELECT_ALL = 0;
    public static final int USER_AGE_SELECT_LEVEL_1 = 1;
    public static final int USER_AGE_SELECT_LEVEL_2 = 2;
    public static final int USER_AGE_SELECT_LEVEL_3 = 3;
    public static final int USER_AGE_SELECT_LEVEL_4 = 4;
    public static final int USER_AGE_SELECT_LEVEL_5 = 5;

    /**
     * Codes fall into bands: 0 and -1 for plain success or failure, 1xx for token and request
     * problems, 2xx for account problems, 3xx for SMS verification, and 100x for format and system
     * errors.
     */
    public static final int RC_RESOPN_SUCCESS           =   0;//成功
    public static final int RC_RESOPN_ERROR             =   -1;//失败
    public static final int RC_TOKEN_INVALID            =   101;//用户Token失效
    public static final int RC_REQUEST_PARAMTER_ERROR   =   102;//请求参数错误
    public static final int RC_INPUT_PARAMTER_ERROR     =   1001;//请求参数格式错误
    public static final int RC_SYS_CONTENT_ERROR        =   1002;//系统内部错误
    public static final int RC_PHONE_NUM_EXIST          =   201;//手机号已经注册
    public static final int RC_USER_ID_EXIST            =   202;//原始账号不存在
    public static final int RC_USER_NOT_EXIST           =   203;//账号不存在
    public static final int RC_PSWD_ERROR               =   204;//密码错误
    public static final int RC_USER_LOCKED              =   205;//用户被禁用
    public static final int RC_USER_LOGGED_OUT          =   206;//用户登出
    public static final int RC_CC_CODE_NOT_EXIST        =   301;//短信验证码不正确


    /**
     * Star-score kinds are numbered 1 to 5; none uses 0.
     */
    public static final int STAR_SOCRE_TYPE_FOLLOW_READING = 1;//跟读得星
    public static final int STAR_SOCRE_TYPE_ANSWER = 2;
    public static final int STAR_SOCRE_TYPE_ASK = 3;//ask得星
    public static final int STAR_SOCRE_TYPE_CLICK_LIKE = 4;//点赞得星
    public static final int STAR_SOCRE_TYPE_WECHAT_SHARE = 5;//微信分享得星


    /**
     * The two strings share one package-based namespace and differ only in the final segment,
     * valid or invalid.
     */
    public static final String NET_DETECT_NETWORK_VALID       = "com.ralsadex.chatrobot.ndserver.network.valid";
    public static final String NET_DETECT_NETWORK_INVALID     = "com.ralsadex.chatrobot.ndserver.network.invalid";

    /**
     * Two download kinds; a switch over this enum must cover both.
     */
    public enum DownloadType{
        Normal,
        Oss
    }
}
