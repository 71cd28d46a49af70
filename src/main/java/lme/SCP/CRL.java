/*
 * Holds a command path and name; the path keeps its trailing '/', so fullCRL rebuilds the string
 * by concatenation. One constructor packs four numeric ids into six bytes and stores their hex
 * form as the name, and the static getters read the same byte positions back, returning -1 when
 * Util.hexStringToBytes gives null.
 */
package lme.SCP;

import com.melronia.util.NumberUtil;
import com.melronia.util.Util;

public class CRL {

	public String path = "";	///< 命令路径
	public String name = "";	///< 命令名

	/**
	 * 构造函数
	 * @param prefix 路径
	 * @param crl 命令名
	 */
	public CRL(String prefix, String crl) {
		path = prefix.substring(0);
		name = crl.substring(0);
	}
	
	public CRL(String path, int domain_id, int dev_id, int apename_id, int citemid) {
		byte[] buf = new byte[6];
		// Layout: domain_id and dev_id as two big-endian bytes each, apename_id and citemid as
		// their low byte only; e.g. domain_id 0x1234 gives 0x12, 0x34, and apename_id 0x1FF keeps
		// 0xFF.
		buf[0] = (byte) (domain_id >> 8);
		buf[1] = (byte) (domain_id & 0xFF);
		buf[2] = (byte) (dev_id >> 8);
		buf[3] = (byte) (dev_id & 0xFF);
		buf[4] = (byte) (apename_id & 0xFF);
		buf[5] = (byte) (citemid & 0xFF);
		
		name = NumberUtil.bytesToHex("", buf);

		if (path != null && path.length() > 0) {
			this.path = path.substring(0);
		}
	}
	
	/**
	 * 构造函数
	 * @param crl CRL路径名，最后一个"/"号后是命令名，前面是路径
	 * @throws SCPException
	 */
	public CRL(String crl) throws SCPException {
		if (crl == null || crl.length() == 0) {
			throw new SCPException(SCPException.ERROR, "CRL string is null");
		}
		
		int i = Util.IndexOfLast(crl, '/');
		if (i == -1) {
			// 找不到"/"，全部作为命令名
			name = crl.substring(0);
		}
		else {
			// Split after the last '/', e.g. "a/b/c" gives path "a/b/" and name "c".
			path = crl.substring(0, i + 1);
			name = crl.substring(i + 1);
		}
	}

	public String fullCRL() {
		return path + name;
	}
	
	public static int getDomainId(String ciid) {
		byte[] b = Util.hexStringToBytes(ciid);
		if (b == null) {
			return -1;
		} else {
			return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF); 			
		}
	}
	
	public static int getDevId(String ciid) {
		byte[] b = Util.hexStringToBytes(ciid);
		if (b == null) {
			return -1;
		} else {
			return ((b[2] & 0xFF) << 8) | (b[3] & 0xFF); 			
		}
	}
	
	public static int getApeId(String ciid) {
		byte[] b = Util.hexStringToBytes(ciid);
		if (b == null) {
			return -1;
		} else {
			return b[4] & 0xFF; 			
		}
	}

	public static int getCItemId(String ciid) {
		byte[] b = Util.hexStringToBytes(ciid);
		if (b == null) {
			return -1;
		} else {
			return b[5] & 0xFF; 			
		}
	}
}
