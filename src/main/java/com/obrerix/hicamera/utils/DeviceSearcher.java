/*
 * Finds a camera on the local network and sets its Wi-Fi over UDP, sending and receiving on the
 * same port. startScan starts a receive thread and a send thread. The send thread sends a search
 * command once to the hotspot address and then broadcasts it again every five seconds. setWifi
 * starts a thread that broadcasts a configuration string once and then resends it to the hotspot
 * address every four seconds. The three static flags coordinate the threads: each loop runs while
 * its flag is set, and the receive thread, close or the receive timeout clear them. Because the
 * flags are static, every DeviceSearcher instance shares them. Results reach the listener from the
 * receive thread.
 */
package com.obrerix.hicamera.utils;

import android.content.Context;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class DeviceSearcher {
    /**
     * Both sides use one port, and every socket sets reuse-address before binding, so the receive
     * socket and a send socket can hold the port at the same time.
     */
    private static final int RECV_PORT = 9640;
    private static final int SEND_PORT = 9640;

    /**
     * This is the limited-broadcast default; at each send it gives way to the "hicamera.broadcast"
     * system property if that is set.
     */
    private static String IP = "255.255.255.255";

    private Context mContext;
    public SsisSearchListener listener;
    /**
     * These static flags are shared by all instances and threads, and each worker loop polls one
     * of them.
     */
    private static boolean bRecving = false;
    private static boolean bSending = false;
    private static boolean bSettingWifi = false;


    public DeviceSearcher(Context context) {
        this.mContext = context;
    }

    public void setSearchListener(SsisSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The flags are set before the threads start because each loop checks its flag first and would
     * exit at once if the flag were false.
     */
    public void startScan() {
        bRecving = true;
        bSending = true;
        receiveThread rev = new receiveThread();
        rev.start();
        sendThread search = new sendThread(CameraCmd.searchSSID());
        search.start();
    }

    /**
     * This only listens and leaves bSending unchanged, so a Wi-Fi list reply is delivered only
     * while a scan's send loop is still running.
     */
    public void startReceive() {
        bRecving = true;
        receiveThread rev = new receiveThread();
        rev.start();
    }

    /**
     * This only clears flags, and each thread leaves at its next loop check, within roughly 10 ms
     * plus any send in progress.
     */
    public void close(){
        bSending = false;
        bRecving = false;
        bSettingWifi = false;
    }


    /**
     * A call made while a configuration is in progress is ignored, even if it carries a different
     * command, until a success reply, the receive timeout or close clears bSettingWifi.
     */
    public void setWifi(String setCmd) {
        if(bSettingWifi) {
            return;
        }
        bSettingWifi = true;
        setWifiThread set = new setWifiThread(setCmd);
        set.start();
    }

    private class setWifiThread extends Thread {
        DatagramSocket sender = null;
        DatagramPacket dataPacket = null;
        InetAddress address = null;
        byte[] data = null;
        long T1, T2;

        public setWifiThread(String setCmd) {
            T1 = System.currentTimeMillis();
            Log.i("xxx", "Start setWifiThread!");
            // getBytes uses the platform default charset.
            data = setCmd.getBytes();
        }

        public void run() {
            if (data == null) {
                return;
            }
            try {
                Log.i("yyy", "==== send set wifi cmd ====");
                sender = new DatagramSocket(null);
                sender.setReuseAddress(true);
                // Binding to SEND_PORT makes the datagram's source port equal to its destination
                // port.
                sender.bind(new InetSocketAddress(SEND_PORT));

                address = InetAddress.getByName(System.getProperty("hicamera.broadcast", IP));
                dataPacket = new DatagramPacket(data, data.length, address, SEND_PORT);

                sender.send(dataPacket);


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (sender != null) {
                    sender.close();
                    sender = null;
                }
            }
            // T1 is set at construction, so with T1=1000 a check at T2=5001 gives 4001 > 4000,
            // which resends and moves T1 to 5001.
            while (bSettingWifi) {
                T2 = System.currentTimeMillis();
                if (T2 - T1 > 4000) {
                    T1 = T2;
                    try {
                        Log.i("yyy", "re-send set wifi cmd");
                        sender = new DatagramSocket(null);
                        sender.setReuseAddress(true);
                        sender.bind(new InetSocketAddress(SEND_PORT));

                        // Here the first send is broadcast and the resends go to the hotspot
                        // address, the reverse of the order in sendThread.
                        address = InetAddress.getByName(System.getProperty("hicamera.hotspot", "192.168.234.1"));
                        dataPacket = new DatagramPacket(data, data.length, address, SEND_PORT);
                        sender.send(dataPacket);
                    } catch (java.lang.Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (sender != null) {
                            sender.close();
                            sender = null;
                        }
                    }
                }

                try {
                    // The 10 ms sleep keeps the polling cheap and limits how long the thread takes
                    // to stop after its flag is cleared.
                    Thread.sleep(10);
                } catch (Exception e) {

                }
            }
            Log.i("yyy", "Exit setWifiThread!");
        }
    }

    private class sendThread extends Thread {
        DatagramSocket sender = null;
        DatagramPacket dataPacket = null;
        InetAddress address = null;
        byte[] data = null;
        long T1, T2;

        public sendThread(byte[] value) {
            Log.i("xxx", "Start sendThread!");
            data = value;
            T1 = System.currentTimeMillis();
        }

        public void run() {
            try {
                Log.i("yyy", "send get ssid cmd");
                sender = new DatagramSocket(null);
                sender.setReuseAddress(true);
                sender.bind(new InetSocketAddress(SEND_PORT));

                // Here the first send goes to the hotspot address and the resends are broadcast.
                address = InetAddress.getByName(System.getProperty("hicamera.hotspot", "192.168.234.1"));
                dataPacket = new DatagramPacket(data, data.length, address, SEND_PORT);
                sender.send(dataPacket);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (sender != null) {
                    sender.close();
                    sender = null;
                }
            }

            while (bSending) {

                if (data == null) return;

                T2 = System.currentTimeMillis();
                // This resends every five seconds, measured from construction, until a list reply
                // or close clears bSending.
                if (T2 - T1 > 5000) {
                    T1 = T2;
                    try {
                        Log.i("yyy", "re-send get ssid cmd");
                        sender = new DatagramSocket(null);
                        sender.setReuseAddress(true);
                        sender.bind(new InetSocketAddress(SEND_PORT));

                        address = InetAddress.getByName(System.getProperty("hicamera.broadcast", IP));
                        dataPacket = new DatagramPacket(data, data.length, address, SEND_PORT);
                        sender.send(dataPacket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (sender != null) {
                            sender.close();
                            sender = null;
                        }
                    }
                }

                try {
                    Thread.sleep(10);
                } catch (Exception e) {

                }
            }
            Log.i("yyy", "Exit SendThread!");
        }
    }


    private class receiveThread extends Thread {
        long T1, T2;

        public receiveThread() {
            T1 = System.currentTimeMillis();
        }

        @Override
        public void run() {
            Log.i("xxx", "Start RevThread!");
            DatagramSocket socket = null;
            try {

                // Under standard DatagramPacket behaviour, a datagram longer than 2048 bytes is
                // cut to the buffer size.
                byte[] buffer = new byte[2048];
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                socket.bind(new InetSocketAddress(RECV_PORT));
                DatagramPacket dataPacket = new DatagramPacket(buffer, buffer.length);
                // The 10 ms timeout makes receive return often, so the loop keeps checking
                // bRecving and the overall timer.
                socket.setSoTimeout(10);
                while (bRecving) {
                    boolean isrev = false;

                    // setData restores the packet length to the whole buffer, since each receive
                    // shrinks it to the size of the last datagram.
                    dataPacket.setData(buffer);
                    try {
                        socket.receive(dataPacket);
                        isrev = true;
                    } catch (SocketTimeoutException e) {
                        isrev = false;
                    }
                    if (isrev) {
                        byte[] data = dataPacket.getData();

                        //判断接收数据的启示符和命令字
                        short startCode = CameraCmd.bytesToShort(data[0], data[1]);
                        // The first four bytes are read as two shorts, a start code and a command
                        // code, which choose the branch below.
                        short cmdCode = CameraCmd.bytesToShort(data[2], data[3]);

                        //收到WiFi列表应答
                        if (startCode == CameraCmd.startCode && cmdCode == (short) 0x0804) {
                            // This is the Wi-Fi list reply branch.
                            Log.i("xxx", "result:   startCode = " + CameraCmd.bytesToShort(data[0], data[1])
                                    + "  cmdCode   = " + CameraCmd.bytesToShort(data[2], data[3])
                                    + "  wifi num  = " + CameraCmd.bytesToInt(data, 4)
                                    + "  ip = " + dataPacket.getAddress().toString());
                            // bSending is cleared before the callback, which stops the send loop
                            // and makes later list replies skip delivery, so the listener gets the
                            // list once per scan.
                            if (listener != null && bSending) {
                                bSending = false;
                                Log.i("yyy", " get ssid  return");
                                listener.getSSID(CameraCmd.getWifiList(data));
                            }
                        } else {
                            // Any other datagram is read as text in the default charset, and
                            // "result=1" anywhere in it counts as success.
                            String str = new String(data).trim();
                            Log.e("xxx", "recv  string ===  " + str);
                            if (str.contains("result=1")) {
                                Log.i("yyy", " wifi 配置 成功 ");
                                // Success stops the setWifi resends and this receive loop.
                                bSettingWifi = false;
                                bRecving = false;
                                if (listener != null) {
                                    listener.setWifiSuccess();
                                }
                            }
                        }
                    }
                    T2 = System.currentTimeMillis();
                    // 500 * 1000 ms is 500 seconds, measured from thread creation rather than the
                    // last packet; reaching it clears all three flags, which stops every loop.
                    if (T2 - T1 > 500 * 1000) {
                        Log.e("xxx", " receive 超时退出  ");
                        bRecving = false;
                        bSending = false;
                        bSettingWifi = false;
                    }
                }
            } catch (Exception e) {

            } finally {
                // The port is let go however the loop ended, as the send threads do.
                if (socket != null) {
                    socket.close();
                }
            }
            Log.i("xxx", "Exit RevThread!");
        }
    }

}
