/*
 * Builds and parses little-endian binary packets for a camera's Wi-Fi scan: searchSSID produces
 * the request and getWifiList turns the reply into WifiScanBean entries. Both packets start with
 * the shared start code in bytes 0-1 and a command code in bytes 2-3. Parsing uses the byte
 * helpers below to read fields low byte first.
 */
package com.obrerix.hicamera.utils;

import android.util.Log;

import com.fendavex.bean.WifiScanBean;

import java.util.ArrayList;
import java.util.List;

public class CameraCmd {
    /**
     * Written low byte first, so 0x4844 goes out as 0x44 then 0x48.
     */
    static short startCode = (short) 0x4844;
    static short cmdCode = (short) 0x0104;

    //搜寻周围的wifi
    public static byte[] searchSSID(){
        // Fixed 84-byte request; only the four header bytes are set and the rest stay zero.
        byte[] result = new byte[84];

        result[0] = (byte)startCode;
        result[1] = (byte)((startCode >> 8) & 0xff);

        result[2] = (byte)cmdCode;
        result[3] = (byte)((cmdCode >> 8) & 0xff);
        return result;
    }


    public static List<WifiScanBean> getWifiList(byte[] msg){
        List<WifiScanBean> wifiList= null;
        if(msg == null) return null;

        wifiList = new ArrayList<>();
        // A null message gives null, but a message shorter than the 8-byte header gives an empty
        // list, as does any other header.
        if(msg.length < 8) return wifiList;
        short code;
        code = bytesToShort(msg[0], msg[1]);
        short cmd;
        cmd = bytesToShort(msg[2],msg[3]);

        // 0x4844 包头, 0x0804 搜索wifi应答
        if((code == startCode) && (cmd == 0x0804)){
            byte[] wifiMsg = null;
            int wifiCount = bytesToInt(msg, 4);
            // Each entry takes 76 bytes after the 8-byte header, so the claimed count is capped by
            // what arrived: a 160-byte reply holds (160 - 8) / 76 = 2 entries even if the count
            // field says 5.
            int availableCount = (msg.length - 8) / 76;
            if(wifiCount > availableCount){
                wifiCount = availableCount;
            }
            String wifiSSid;
            int quality;
            int security;
            for(int i = 0; i < wifiCount; i++){
                // Both bounds are inclusive, so this copies exactly 76 bytes for entry i.
                wifiMsg = getBytes(msg, 8 + i * 76, 83 + i * 76);
                // The SSID fills bytes 0 to 31 and is decoded with the default charset; trim
                // strips padding such as NUL bytes.
                wifiSSid = new String(getBytes(wifiMsg, 0,31)).trim();
                // Quality is read from offset 40 but only logged; security comes from offset 32.
                quality = bytesToInt(wifiMsg, 40);
                security = bytesToInt(wifiMsg, 32);
                Log.i("xxx","wifiLIst:"+"  Ssid -> " + wifiSSid +"   Quality -> " + quality + "  Security -> " + security);
                WifiScanBean wifiScanBean = new WifiScanBean();
                wifiScanBean.setSsid(wifiSSid);
                // Stored one higher than the received value.
                wifiScanBean.setSecurity(security+1);
                wifiList.add(wifiScanBean);
            }
        }
        return wifiList;
    }



    //获取字节数组从x到y的值
    public static byte[] getBytes(byte[] mbyte, int x, int y) {
        // Copies y - x + 1 bytes, e.g. x = 2, y = 5 gives 4; the range must lie inside mbyte or
        // indexing throws.
        byte[] res = new byte[y - x + 1];
        for (int i = 0; i < res.length; i++) {
            res[i] = mbyte[x + i];
        }

        return res;
    }

    /**
     * Reads four bytes low byte first: 01 00 00 00 becomes 1, and a top byte of 0x80 or more gives
     * a negative int.
     */
    public static int bytesToInt(byte[] src, int offset) {
        int value;
        value = (src[offset] & 0xFF)
                | ((src[offset + 1] & 0xFF) << 8)
                | ((src[offset + 2] & 0xFF) << 16)
                | ((src[offset + 3] & 0xFF) << 24);
        return value;
    }


    /**
     * v1 is the low byte and v2 the high byte, so (0x44, 0x48) gives 0x4844.
     */
    public static short bytesToShort(byte v1, byte v2) {
        short value;
        value = (short) (((v1) & 0xFF) | (((v2) & 0xFF) << 8));
        return value;
    }


}
