/*
 * Encodes and decodes one binary message. The layout is a 4-byte header, a big-endian token,
 * delta-coded options and then an optional 0xFF marker followed by content. Outgoing messages are
 * built from a type, a method and a URI string, which putUri turns into options, and getBytes
 * serializes them. Incoming messages are parsed by decode, which fills the same fields, so both
 * directions share optionList and the header fields.
 */
package lme.SCP;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SCPMessage {

	private static final String TAG = "SCPMessage";
	
	public long ltag = 0;
	private int ver = SCP.VERSION;	///< 版本
	public int mtype = SCP.MT_CON;	///< 消息类型
	public int method = SCP.REQ_PUT;	///< 方法
	public String cri = "";			///< 命令请求识别符(SCP/scp/dom.4010.2330.2001/name)
	public int cformat = SCP.CONTENT_TEXT;		///< 命令内容传输格式
	/**
	 * Null means no payload; getBytes then writes no 0xFF marker.
	 */
	private byte[] mContent = null;

	private int mId = 0;			///< 消息ID
	private int mToken = 0;			///< 标识出命令请求消息和与之对应的命令应答消息
    private int tkl = 2;			///< token长度
    /**
     * Keyed by option number, so a later option with the same number replaces the earlier one,
     * both in decode and in putOption (except the query append). Encoding sorts this map through a
     * TreeMap because each option's delta is taken from the previous, smaller number.
     */
    private Map<Integer, SCPOption> optionList = new HashMap<Integer, SCPOption>();	///< 选项
    
	////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// Public functions //////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////

	public SCPMessage(int mt, int method) {
		this.mtype = mt;
		this.method = method;
		
		// genMessageId advances a shared static counter modulo 65536; genToken(2) draws a random
		// value below 65535, which fits the two token bytes.
		mId = SCP.genMessageId();
		mToken = SCP.genToken(2);
		tkl = 2;
	}
	/**
	 * 构造函数
	 * @param mt 报文类型
	 * @param method 请求方法
	 * @param uri 统一资源标志符
	 * @param fmt 内容格式
	 * @param content 内容
	 * @throws SCPException
	 * @throws URISyntaxException 
	 */
	public SCPMessage(int mt, int method, String uri, int fmt, byte[] content) throws SCPException, URISyntaxException {

		this.mtype = mt;
		this.method = method;
		// The raw string is kept as cri; the options themselves come from putUri below, which can
		// throw before content is copied.
		this.cri = uri.substring(0);
		this.cformat = fmt;
		mId = SCP.genMessageId();
		mToken = SCP.genToken(2);
		tkl = 2;
		
		putUri(uri);
		
		// put content
		if (content != null){
			// Copied so later changes to the caller's array do not change the message.
			mContent = new byte[content.length];
			System.arraycopy(content, 0, mContent, 0, content.length);
		}
	}
	
    /**
     * URI→Options转换
     * @param uri_str URI
     * @throws URISyntaxException 
     */
    private void putUri(String uri_str) throws URISyntaxException {
    	URI uri = new URI(uri_str);
    	
    	if (uri.getHost() != null) {
    		putOption(SCP.OPT_URI_HOST, uri.getHost());
    	}
    	if (uri.getPort() != -1) {
    		putOption(SCP.OPT_URI_PORT, Integer.toString(uri.getPort()));
    	}
    	if (uri.getPath() != null) {
    		putOption(SCP.OPT_URI_PATH, uri.getPath());
    	}
    	if (uri.getQuery() != null) {
    		putOption(SCP.OPT_URI_QUERY, uri.getQuery());
    	}
    }
	 
	/**
	 * 添加选项
	 * @param opt_num 选项号
	 * @param opt_val 选项值
	 */
	public void putOption(int opt_num, String opt_val) {
		// Query values accumulate: an existing "x=1" plus "y=2" becomes "x=1&y=2"; every other
		// number overwrites.
		if (opt_num == SCP.OPT_URI_QUERY && getOption(SCP.OPT_URI_QUERY) != null) {
			String val = getOption(SCP.OPT_URI_QUERY) + "&" + opt_val;
			optionList.put(opt_num, new SCPOption(opt_num, val));
		} else {
			optionList.put(opt_num, new SCPOption(opt_num, opt_val));
		}
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}
	
	public int getToken() {
		return mToken;
	}

	public void setToken(int token) {
		mToken = token;
	}
	public void setContent(byte[] buf){
		mContent = new byte[buf.length];
		System.arraycopy(buf, 0, mContent, 0, buf.length);
	}
	public byte[] getContent(){
		return mContent;
	}
	
	/**
	 * 构造函数
	 * @param buf 二进制消息
	 * @param bufsz 消息长度
	 * @throws SCPException
	 */
	public SCPMessage(byte[] buf, int bufsz) throws SCPException {
		decode(buf, bufsz);
	}
	
	/**
	 * 构造函数
	 * @param buf 二进制消息
	 * @throws SCPException
	 */
	public SCPMessage(byte[] buf) throws SCPException {
		decode(buf, buf.length);
	}
	
	private void decode(byte[] buf, int bufsz) throws SCPException {
		Log.i(TAG, "decode start" + bufsz);
		// Only the first bufsz bytes are parsed, which may be a prefix of buf; at least 4 are
		// needed for the fixed header.
		if (bufsz < 4) {
			throw new SCPException(SCPException.ERROR, "No enough data for SCP header.");
		}
		if (buf == null || bufsz > buf.length) {
			throw new SCPException(SCPException.ERROR, "Invalid buffer size.");
		}
		
		// First byte holds version (2 bits), type (2 bits) and token length (4 bits); e.g. 0x42
		// gives version 1, MT_CON and tkl 2.
		ver = (buf[0] & 0xC0) >> 6;
		// 消息类型
		mtype = (buf[0] & 0x30) >> 4;
		tkl = buf[0] & 0x0F;
		method = buf[1] & 0xFF;
		// Message id is big-endian, matching getHeaderBytes.
		mId = ((buf[2] & 0xFF) << 8) + (buf[3] & 0xFF);

		int i = 4;
		// The token is big-endian and is read when it fits in the buffer; otherwise mToken stays 0.
		if (tkl > 0 && (i + tkl) <= bufsz) {
			mToken = 0;
			for (int k = 0; k < tkl; k++) {
				mToken = (mToken << 8) | (buf[i + k] & 0xFF);
			}
		}

		// 区分Option与Data
		i += tkl;
		int prev_num = 0;
		int opt_num = 0;
		int len = 0;
		
		// Each option starts with a byte whose high nibble is the number delta from the previous
		// option and whose low nibble is the value length; e.g. 0xB3 after option 0 gives option
		// 11 (URI_PATH) with a 3-byte value.
		while (i < bufsz) {
			int val = buf[i] & 0xFF;
			// End of Option-list
			if (val == 0xFF) {
				break;
			}

			int delta = (val >> 4) & 0x0F;		//选项编号
			len = val & 0x0F;		//选项数据长度
			int delta_ext = 0;	//选项编号长度(单位:字节)
			int val1;

			// parse delta
			if (delta == 13) {
				delta_ext = 1;
				if (i + 1 >= bufsz) {
					throw new SCPException(SCPException.ERROR, "No enough data for SCP option.");
				}
				val = buf[i + 1] & 0xFF;
				delta = val + 13;
			} else if (delta == 14) {
				delta_ext = 2;
				if (i + 2 >= bufsz) {
					throw new SCPException(SCPException.ERROR, "No enough data for SCP option.");
				}
				val = buf[i + 2] & 0xFF;
				val1 = buf[i + 1] & 0xFF;
				// Nibble 14 means two extension bytes, read low byte first, plus 269; nibble 13
				// means one byte plus 13. SCPOption.getBytes writes the same order.
				delta = (val << 8) + val1 + 269;
			}

			opt_num = prev_num + delta;

			// parse length
			int len_ext = 0;	//选项数据长度(单位:字节)
			if (len == 13) {
				len_ext = 1;
				if (i + delta_ext + 1 >= bufsz) {
					throw new SCPException(SCPException.ERROR, "No enough data for SCP option.");
				}
				// Length extension bytes come after any delta extension bytes.
				val = buf[i + delta_ext + 1] & 0xFF;
				len = val + 13;
			} else if (len == 14) {
				len_ext = 2;
				if (i + delta_ext + 2 >= bufsz) {
					throw new SCPException(SCPException.ERROR, "No enough data for SCP option.");
				}
				val = buf[i + delta_ext + 2] & 0xFF;
				val1 = buf[i + delta_ext + 1] & 0xFF;
				len = (val << 8) + val1 + 269;
			}

			// Rejects a value that would run past bufsz, counting the option byte and both
			// extensions.
			if (len > bufsz - (i + 1 + delta_ext + len_ext)) {
				throw new SCPException(SCPException.ERROR, "No enough data for SCP option.");
			}

			SCPOption opt = new SCPOption(opt_num, buf, i + 1 + delta_ext + len_ext, len);
			optionList.put(opt_num, opt);
			prev_num = opt_num;

			// Skips the option byte, its extensions and the value to reach the next option.
			i += 1 + delta_ext + len_ext + len;
			Log.i(TAG, "decode i" +i);
		}
		// SCP内容
		if (i < bufsz) {
			Log.i(TAG, "buf" + buf[i] +"i:" +i);
		}
		// Content is taken only after a 0xFF marker; without one, or with nothing after it,
		// mContent stays null.
		if (i < bufsz && ((buf[i] & 0xFF) == 0xFF)) {
			i++;
			len = bufsz - i;
			if (len > 0) {
				// size is found after parsing
				Log.i(TAG, "mContent\n");
				mContent = new byte[len];
				System.arraycopy(buf, i, mContent, 0, len);
			}
		}
	}
	
	/**
	 * 获得消息类型
	 * @return 消息类型
	 */
	public int getType() {
		return mtype;
	}
	
	private int getHeaderSize() {
		// Token length follows tkl, which is 2 for locally built messages.
		return 4 + tkl;
	}

	private int getOptionSize() {
		if (optionList.isEmpty()) {
			return 0;
		}

		int size = 0;
		int prev_num = 0;

		Map<Integer, SCPOption> treeMap = new TreeMap<Integer, SCPOption>();
		// Iterates in ascending order, the same as getOptionBytes, since each option's size
		// depends on its delta from the previous one.
		treeMap.putAll(optionList);
		for (Map.Entry<Integer, SCPOption> entry : treeMap.entrySet()) {
			SCPOption opt = entry.getValue();
			if (opt != null) {
				size += opt.getSize(prev_num);
				prev_num = opt.opt_number;
			}
		}

		return size;
	}
	
	private byte[] getHeaderBytes() {
		int size = getHeaderSize();
		if (size == 0) {
			return null;
		}

		byte[] buf = new byte[size];
		int i=0;
		// Assumes ver, mtype and tkl fit their 2-, 2- and 4-bit fields, as the shifts do not mask
		// them.
		buf[0] = (byte) ((ver << 6) | (mtype << 4) | tkl);
		buf[1] = (byte) method;		
		buf[2] = (byte) (mId >> 8);
		buf[3] = (byte) (mId & 0xFF);
        //添加tocken
		i=4;
		int token = mToken;
		// Writes the token big-endian into tkl bytes, e.g. 0x1234 with tkl 2 gives 0x12, 0x34;
		// higher bytes are dropped.
		for (int k = tkl - 1; k >= 0; k--){
			buf[i + k] = (byte) (token & 0xFF);
			token = token >> 8;
		}
		return buf;
	}
	
	private byte[] getOptionBytes() {
		int size = getOptionSize();
		if (size == 0) {
			return null;
		}

		byte[] buf = new byte[size];
		int prev_num = 0;
		int i = 0;
		
		Map<Integer, SCPOption> treeMap = new TreeMap<Integer, SCPOption>();
		treeMap.putAll(optionList);
		for (Map.Entry<Integer, SCPOption> entry : treeMap.entrySet()) {
			SCPOption opt = entry.getValue();
			byte[] opt_bytes = opt.getBytes(prev_num);
			if (opt_bytes != null) {
				System.arraycopy(opt_bytes, 0, buf, i, opt_bytes.length);
				i += opt_bytes.length;
				prev_num = opt.opt_number;
			}
		}
		
		return buf;
	}

	/**
	 * 获得消息字节流
	 * @return 消息字节流
	 */
	public byte[] getBytes() {
		if (mtype == SCP.MT_INVALID) {
			return null;
		}

		// Total is header plus options plus, when content exists, one marker byte and the content.
		int size = getHeaderSize() + getOptionSize();
		if (mContent != null) {
			size = size + 1 + mContent.length;
		}
		byte[] buf = new byte[size];
		int i = 0;
		
		// header
		System.arraycopy(getHeaderBytes(), 0, buf, i, getHeaderSize());
		i += getHeaderSize();

		// option
		if (!optionList.isEmpty()) {
			byte[] opts_bytes = getOptionBytes();
			System.arraycopy(opts_bytes, 0, buf, i, opts_bytes.length);
			i += opts_bytes.length;
		}

		// content
		if (mContent != null) {
			// The marker is written even for an empty content array.
			buf[i++] = (byte)0xFF;
			System.arraycopy(mContent, 0, buf, i, mContent.length);
		}
		
		return buf;
	}
	
	public int getContentLength(){
		if (mContent == null){
			return 0;
		}
		else {
			return mContent.length;			
		}
	}
	
	public String getOption(int opt_num) {
		SCPOption opt = optionList.get(opt_num);
		if (opt == null) {
			return null;
		} else {
			return opt.getValue();
		}
	}

	public String getQuery(String key) {

		if (getOption(SCP.OPT_URI_QUERY) == null) {
			return null;
		}

		try {
			// Reparses the query text on each call; a key with no '=' maps to "", and an absent
			// key gives null.
			Map<String, String> queries = SCP.parseQuery(getOption(SCP.OPT_URI_QUERY));
			if (queries == null) {
				return null;
			}
			return queries.get(key);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public boolean checkMethod(int method) {
		return this.method == method;
	}

	/**
	 * 打印消息头内容(Debug用)
	 * @return 消息头内容
	 */
	public String printHeader() {
		if (mtype == SCP.MT_INVALID) {
			return null;
		}

		// Method is shown as class.detail from its top three and low five bits, e.g. RES_CONTENT
		// (69) prints "2.5".
		String str = SCP.typeName.get(mtype)
					+ "/" + ((method >> 5) & 0xFF) + "." + (method & 0x1F)
					   + " [" + String.format("0x%04x", mId) + "]\n";
		str += "TOKEN [" + String.format("0x%04x", mToken) + "]\n";
		return str;
	}

	/**
	 * 打印消息内容(Debug用)
	 * @return 消息内容
	 */
	public String printString() {
		if (mtype == SCP.MT_INVALID) {
			return null;
		}

		String str = printHeader();
		
		// print Option
		if (!optionList.isEmpty()) {
			Map<Integer, SCPOption> treeMap = new TreeMap<Integer, SCPOption>();
			treeMap.putAll(optionList);
			for (Map.Entry<Integer, SCPOption> entry : treeMap.entrySet()) {
				SCPOption opt = entry.getValue();
				// Options print sorted by number; a number missing from optionName prints as
				// "null".
				str += SCP.optionName.get(opt.opt_number) + "=" + opt.getValue() + "\n";
			}
		}

		// print Content
		if (mContent == null) {
			str += "CONTENT[null]\n";
		} else {
			try {
				// Content is shown as GB2312 text; if that charset is unsupported the content line
				// is left out.
				str += "CONTENT[" + new String(mContent, "gb2312") + "]\n";
			} catch (UnsupportedEncodingException e) {
				
			}
		}
		
		return str;
	}

}
