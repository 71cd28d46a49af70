package lme.SCP;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SCP {

	public static final int VERSION = 1;

	///////////////////////////////////////////////////////////////////
	////////////////////////////// 消息类型 ////////////////////////////
	public static final int MT_INVALID		= -1;

	// 要求接收者确认收到
	public static final int MT_CON			= 0;
	// 不要求接收者确认收到
	public static final int MT_NON			= 1;
	// 消息确认
	public static final int MT_ACK			= 2;
	// 拒绝消息
	public static final int MT_RESET		= 3;
	
	/**
	 * Filled by an anonymous HashMap subclass, which is why it carries its own serialVersionUID.
	 */
	public static final HashMap<Integer, String> typeName = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;
	{
		put(MT_INVALID,	"INVALID");
		put(MT_CON,		"CON");
		put(MT_NON,		"NON");
		put(MT_ACK,		"ACK");
		put(MT_RESET,	"RESET");
	}};

	public static final int EMPTY_MSG		= 0x00;
	
	///////////////////////////////////////////////////////////////////
	////////////////////////////// 请求方法 ////////////////////////////
	///////////////////////////////////////////////////////////////////

	/**
	 * 表示接收者将给出执行状态，并返回给发送者产生命令辞
	 */
    public static final int REQ_GET			= 1;

    /**
	 * 表示接收者将给出执行状态，并返回给发送者产生命令辞
	 */
    public static final int REQ_POST		= 2;

    /**
     * 表示接收者将给出执行状态，并返回给发送者修改命令辞
     */
    public static final int REQ_PUT			= 3;

    /**
     * 表示接收者将给出执行状态，并返回给发送者删除命令辞
     */
    public static final int REQ_DELETE		= 4;

	///////////////////////////////////////////////////////////////////
	////////////////////////////// 响应代码 ////////////////////////////
	///////////////////////////////////////////////////////////////////

	public static final int RES_CREATED			= (2 << 5) | 1;		///< 上一个创建请求已成功完成，而一个新的资源将被创建
	/**
	 * Response codes put the class above bit 5 and the detail in the low 5 bits. (2 << 5) | 5 = 69
	 * and (4 << 5) | 4 = 132, and printHeader shows them as "2.5" and "4.4".
	 */
	public static final int RES_DELETED			= (2 << 5) | 2;		///< 上一个删除请求已成功完成，而一个资源将被删除
	public static final int RES_VALID			= (2 << 5) | 3;		///< 上一个请求已成功完成，返回的Payload与将现有资源的一个状态一致
	public static final int RES_CHANGED			= (2 << 5) | 4;		///< 上一个请求已成功完成，且一个现有资源已被修改
	public static final int RES_CONTENT			= (2 << 5) | 5;		///< 上一个请求已成功完成，而一个资源在回复中被返回
	
	// 4.00
	public static final int RES_BAD_REQUEST		= (4 << 5) | 0;		///< 无法理解的请求
	// 4.01
	public static final int RES_UNAUTHORIZED	= (4 << 5) | 1;		///< 请求的是一个已验证资源
	// 4.02
	public static final int RES_BAD_OPTION		= (4 << 5) | 2;		///< 请求被忽略了因为一个已认可的选项不可获取
	// 4.03
	public static final int RES_FORBIDDEN		= (4 << 5) | 3;		///< 请求被拒绝了
	// 4.04
	public static final int RES_NOT_FOUND		= (4 << 5) | 4;		///< 不存在的资源
	// 4.05
	public static final int RES_NOT_ALLOWED		= (4 << 5) | 5;		///< 不允许的方法
	// 4.06
	public static final int RES_NOT_ACCEPT		= (4 << 5) | 6;		///< 只产生不可被接受的内容

	///////////////////////////////////////////////////////////////////
	////////////////////////////// OPTION IDs /////////////////////////
	///////////////////////////////////////////////////////////////////
	
	///< [C;S] If-Match option, otherwise the request will be rejectef(I: int). A value of 0 is used to denote the absence of any resource.
	public static final int OPT_IF_MATCH			= 1;
	///< [C] SCU server name(I: string).
	public static final int OPT_URI_HOST			= 3;
	///< [C;S] 参数
	public static final int OPT_ETAG				= 4;
	///< [C;S] If-None-Match option, otherwise the request will be rejectef(I: no-data).
	public static final int OPT_IF_NONE_MATCH		= 5;
	///< URI port (I: string).
	public static final int OPT_URI_PORT			= 7;
	///< [S] Location path(I: string), only use in LCOU module.
	public static final int OPT_LOCATION_PATH		= 8;
	///< [C] format xxx/xxx/xxx
	public static final int OPT_URI_PATH			= 11;
	///< [C;S] Content format(I: string).
	public static final int OPT_CONTENT_FORMAT		= 12;
	///< [S] Max age(I: int).
	public static final int OPT_MAX_AGE				= 14;
	///< [C] format: key[=value]*
	public static final int OPT_URI_QUERY			= 15;
	///< [C] Content acceptance(I: int).
	public static final int OPT_ACCEPT				= 17;
	///< [S] Location query(I: string), only use in LCOU module.
	public static final int OPT_LOCATION_QUERY		= 20;
	/**
	 * Options are written as deltas from the previous option number, so a message must emit them
	 * in ascending order.
	 */
	public static final int OPT_PROXY_URI			= 35;
	public static final int OPT_PROXY_SCHEME		= 39;

	/**
	 * Used only for printing. Every option defined above is named.
	 */
	public static final Map<Integer, String> optionName = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 2L;
		{
			put(OPT_IF_MATCH,			"IF_MATCH");
			put(OPT_URI_HOST,			"URI_HOST");
			put(OPT_ETAG,				"ETAG");
			put(OPT_IF_NONE_MATCH,		"IF_NONE_MATCH");
			put(OPT_URI_PORT,			"URI_PORT");
			put(OPT_LOCATION_PATH,		"LOCATION_PATH");
			put(OPT_URI_PATH,			"URI_PATH");
			put(OPT_CONTENT_FORMAT,		"CONTENT_FORMAT");
			put(OPT_MAX_AGE,			"MAX_AGE");
			put(OPT_URI_QUERY,			"URI_QUERY");
			put(OPT_ACCEPT,				"ACCEPT");
			put(OPT_LOCATION_QUERY,		"LOCATION_QUERY");
			put(OPT_PROXY_URI,			"PROXY_URI");
			put(OPT_PROXY_SCHEME,		"PROXY_SCHEME");
		}};

	///////////////////////////////////////////////////////////////////
	////////////////////////////// Content format /////////////////////////
	///////////////////////////////////////////////////////////////////

	public static final int CONTENT_NULL	= 0;
	public static final int CONTENT_TEXT	= 1;
	public static final int CONTENT_QUERY	= 2;

	/////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// Static functions ///////////////////////////
	/////////////////////////////////////////////////////////////////////////////

	private static int messageId = 0;

	/**
	 * The counter wraps at 16 bits so IDs fit the two header bytes. The first call returns 1, and
	 * after 65535 comes 0.
	 */
	public static int genMessageId() {
		messageId = (messageId + 1) & 0xFFFF;
		return messageId;
	}

	/**
	 * 产生Token
	 * @param length 长度
	 * @return Token
	 */
	public static int genToken(int length) {
		// Random.nextInt excludes its bound, so length 2 gives 0..65534. Any length other than 2,
		// 3 or 4 uses the one-byte range. A new Random is created on every call.
		int range = 255;
		if (length == 2) {
			range = 65535;
		} else if (length == 3) {
			range = 16777215;
		} else if (length == 4) {
			range = Integer.MAX_VALUE;
		}

		return new Random().nextInt(range);
	}

	/**
	 * 将query字符串解析为key-value表
	 * 
	 * @param query 要解析的字符串
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		// A null query gives null, not an empty map, so callers must check.
		if (query == null) {
			return null;
		}

		Map<String, String> queries = new HashMap<String, String>();
		// "a=1&b&c=x=y" gives {a: "1", b: "", c: "x=y"}. Only the first '=' splits a pair, a pair
		// without '=' maps to "", and a repeated key keeps its last value. Splitting happens
		// before URL-decoding, so an encoded "%26" does not split a pair. An empty string gives
		// one entry with key "".
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			if (idx == -1) {
				queries.put(URLDecoder.decode(pair, "UTF-8"), "");
			} else {
				queries.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
						URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		}
		return queries;
	}
	
	/**
	 * 从URI中解析Query
	 * 
	 * @param uri 要解析的URI
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public static Map<String, String> parseQuery(URI uri) throws UnsupportedEncodingException {
		// Returns null when the URI has no query part.
		return parseQuery(uri.getQuery());
	}

	/**
	 * 创建一条MESSAGE
	 * 
	 * @param mt 消息类型
	 * @param method 请求方法
	 * @param cri 命令请求识别符，包含命令类型、命令集名称、命令项名称等
	 * @param fmt 命令内容的传输格式
	 * @param content 命令内容
	 * @return 消息体对象
	 * @throws SCPException
	 * @throws URISyntaxException 
	 */
	public SCPMessage createMessage(int mt, int method, String cri, int fmt, byte[] content) throws SCPException, URISyntaxException {
		return new SCPMessage(mt, method, cri, fmt, content);
	}

	/**
	 * SCP解析函数，由用户调用
	 * 
	 * @param buf 要解析的字节流
	 * @param bufsz 字节流的长度
	 * @return 消息体
	 * @throws SCPException
	 */
	public SCPMessage createMessage(byte[] buf, int bufsz) throws SCPException {
		return new SCPMessage(buf, bufsz);
	}
}
