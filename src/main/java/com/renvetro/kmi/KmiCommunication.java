/*
 * Bridges a Bluetooth serial link to the media server lookup. A single shared instance owns a JKPP
 * connection, receives command messages from the peer and answers them. Each incoming message is
 * matched by its two-byte command code to an OnReceiveCommand handler. That handler runs on one
 * background thread and replies through an OnSendCommand constant that lays out the fixed-format
 * response. A CD TOC lookup starts an asynchronous search whose result is kept in lookupResult, so
 * a later metadata request can stream it back in frames. Connection changes are passed on to
 * registered JkppStateChangedListener instances.
 */
package com.renvetro.kmi;

import android.util.Log;

import com.renvetro.jkpp.IJKPPCommDelegate;
import com.renvetro.jkpp.JKPPComm;
import com.renvetro.jkpphelper.accessories.BluetoothAccessoryListener;
import com.renvetro.kmi.KmiProtocol.KspCmdEventCdTocLookup;
import com.renvetro.kmi.KmiProtocol.KspCmdGetCdMetaInfo;
import com.renvetro.kmi.KmiProtocol.ReceiveCommand;
import com.renvetro.kmi.KmiProtocol.ResultCode;
import com.renvetro.kmi.KmiProtocol.SendCommand;
import com.renvetro.mediaserver.MediaServer;
import com.renvetro.mediaserver.MediaServer.FindAlbumsFromTocListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * KMI通信クラス
 */
public enum KmiCommunication {
    /**
     * The sole instance. Handlers reach shared state through it, so every lookup and reply uses
     * one connection and one cached result.
     */
    INSTANCE;

    /** ログ用タグ */
    private static final String TAG = "KmiCommunication";
    /** Bluetooth SPP UUID(KMI) */
    private static final String SPP_UUID = "50d8aac0-a0bf-11e1-8131-0002a5d5c51b";
    /** Bluetooth SPP サービス名(KMI) */
    private static final String SPP_SERVICE_NAME = "KENWOOD Music Info for Android";

    /** 非同期受信実行用スレッド */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /** 前回検索結果 */
    private LookupResult lookupResult = null;

    /** JKPP接続状態変更リスナー */
    public interface JkppStateChangedListener {
        /**
         * Called from notifyJkppStatusChanged(true) when the peer sends its connect command, on
         * the handler executor thread.
         */
        void onConnect();
        /**
         * Can arrive twice for one disconnect: once when the peer sends its disconnect command and
         * once when the transport reports the accessory gone.
         */
        void onDisconnect();
    }
    /** JKPP接続状態変更リスナー一覧 */
    private Set<JkppStateChangedListener> jkppStateChangedListeners = new CopyOnWriteArraySet<JkppStateChangedListener>();

    /**
     * Built during field initialisation, before the constructor body runs, so the constructor can
     * attach its delegate to it. The listener carries the service name and UUID under which the
     * serial channel is offered.
     */
    private final JKPPComm jkppComm = new JKPPComm(
            new BluetoothAccessoryListener(SPP_SERVICE_NAME, SPP_UUID));


    /** KMI通信を開始 */
    public void start() {
        // Only starts the transport. Listeners see the peer as connected only after it sends its
        // connect command.
        jkppComm.start();
    }


    /** KMI通信を終了 */
    public void stop() {
        jkppComm.stop();
    }


    /**
     * JKPP経由でメッセージを送信します。
     *
     * @param data JKPP経由で送信するデータ
     */
    public void sendMessage(byte[] data) {
        // A reply built while no peer is connected is dropped without error, so handlers can send
        // without checking the link first.
        if (jkppComm.isConnected() != true) {
            return;
        }

        jkppComm.sendMessage(data);
    }


    /**
     * JKPP接続状態変更リスナーを登録します。重複して登録しても効果はありません。<br>
     *
     * @param listener 登録するリスナ
     */
    public void registerListener(JkppStateChangedListener listener) {
        // The copy-on-write set ignores duplicates. It also lets the notify loop iterate a
        // snapshot while listeners are added or removed on another thread.
        jkppStateChangedListeners.add(listener);
    }


    /**
     * JKPP接続状態変更リスナーを登録解除します。
     *
     * @param listener 登録解除するリスナ
     */
    public void unregisterListener(JkppStateChangedListener listener) {
        jkppStateChangedListeners.remove(listener);
    }


    /** コンストラクタ */
    KmiCommunication() {
        // JKPPメッセージ受信から各コマンド受信処理を呼び出す
        jkppComm.setDeleage(new IJKPPCommDelegate() {
            @Override
            public void accessoryDidConnect(JKPPComm sender, Map<String, Object> accessoryProps) {
                Log.d(TAG, "accessoryDidConnect");
            }

            @Override
            public void accessoryDidDisconnect(JKPPComm sender, Map<String, Object> accessoryProps) {
                Log.d(TAG, "accessoryDidDisconnect");
                // コネクション設定をクリア
                notifyJkppStatusChanged(false);
            }

            @Override
            public void didReceiveMessage(JKPPComm sender, final byte[] message) {
                // A null or one-byte message yields 0, which matches no receive code, so it ends
                // in the unknown-command log. Example: bytes 0x00 0x12 give 18, the metadata
                // request.
                int command = KmiProtocol.getCommandCode(message);
                Log.d(TAG, "Get command is " + command + ".");
                // Linear search over the handlers. Codes are distinct, so at most one handler
                // matches and runs.
                for (final OnReceiveCommand onReceiveCommand : OnReceiveCommand.values()) {
                    if (onReceiveCommand.getReceiveCommand().getCode() == command) {
                        // receive関数は別スレッドから呼び出す
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the single-thread executor, so handlers execute one at a
                                // time in arrival order and a slow one does not hold up the
                                // transport callback.
                                onReceiveCommand.receive(message);
                            }
                        });
                        // Return after dispatch; reaching the end of the loop means no handler
                        // matched.
                        return;
                    }
                }
                Log.e(TAG, "Unknown command is received.");
            }

            @Override
            public void didFailWithErrorType(JKPPComm sender, TransportErrorType errorType, Exception error) {
                Log.d(TAG, "didFailWithErrorType");
            }
        });
    }


    /**
     * JKPPの接続状態変更通知を関連するクラス内で通知します。
     *
     * @param isConnected JKPP接続状態
     */
    private void notifyJkppStatusChanged(boolean isConnected) {
        // Listeners are called synchronously on whichever thread reports the change. That is the
        // handler executor for connect and peer-driven disconnect, and the transport callback for
        // accessory loss.
        if (isConnected) {
            // 接続
            for (JkppStateChangedListener listener : jkppStateChangedListeners) {
                listener.onConnect();
            }
        } else {
            // 切断
            for (JkppStateChangedListener listener : jkppStateChangedListeners) {
                listener.onDisconnect();
            }
        }
    }


    /** 送信コマンドによる送信処理 列挙型 */
    private enum OnSendCommand {
        /**
         * Each constant builds one reply. Bytes 0-1 hold the big-endian command code, byte 2 the
         * result, then reserved zeros and version bytes. This reply is 9 bytes, ending in two
         * version bytes of 1.
         */
        ON_SEND_KSP_CMD_RETURN_CONNECT(KmiProtocol.SendCommand.KSP_CMD_RETURN_CONNECT) {
            @Override
            protected void doSend(ResultCode resultCode, byte[] sendData) {
                byte[] sendByteData = new byte[sendCommand.getLength()];
                sendByteData[0] = sendCommand.getCodeByte()[0];                     // Command(Upper)
                sendByteData[1] = sendCommand.getCodeByte()[1];                     // Command(Under)
                // Only the low eight bits of the result code are sent; every defined code fits,
                // the largest being 19.
                sendByteData[2] = (byte)resultCode.getCode();                       // Result
                sendByteData[3] = 0;                                                // Reserved(Not Used)
                sendByteData[4] = 0;                                                // Reserved(Not Used)
                sendByteData[5] = 0;                                                // Reserved(Not Used)
                sendByteData[6] = 0;                                                // Reserved(Not Used)
                sendByteData[7] = 1;                                                // API Version(Upper)
                sendByteData[8] = 1;                                                // API Version(Under)
                KmiCommunication.INSTANCE.sendMessage(sendByteData);
            }
        },
        /**
         * 8-byte acknowledgement sent as soon as a lookup request arrives, before the search has
         * finished.
         */
        ON_SEND_KSP_CMD_RETURN_CD_TOC_LOOKUP(KmiProtocol.SendCommand.KSP_CMD_RETURN_CD_TOC_LOOKUP) {
            @Override
            protected void doSend(ResultCode resultCode, byte[] sendData) {
                byte[] sendByteData = new byte[sendCommand.getLength()];
                sendByteData[0] = sendCommand.getCodeByte()[0];                     // Command(Upper)
                sendByteData[1] = sendCommand.getCodeByte()[1];                     // Command(Under)
                sendByteData[2] = (byte)resultCode.getCode();                       // Result
                sendByteData[3] = 0;                                                // Reserved(Not Used)
                sendByteData[4] = 0;                                                // Reserved(Not Used)
                sendByteData[5] = 0;                                                // Reserved(Not Used)
                sendByteData[6] = 0;                                                // Reserved(Not Used)
                sendByteData[7] = 1;                                                // API Version(Upper)
                KmiCommunication.INSTANCE.sendMessage(sendByteData);
            }
        },
        /**
         * Completion notice: the 8-byte header followed by a 4-byte payload from the caller, 12
         * bytes in all.
         */
        ON_SEND_KSP_CMD_NOTIFY_CD_TOC_LOOKUP(KmiProtocol.SendCommand.KSP_CMD_NOTIFY_CD_TOC_LOOKUP) {
            @Override
            protected void doSend(ResultCode resultCode, byte[] sendData) {
                // The payload must be exactly 4 bytes (12 minus the 8-byte header); any other size
                // drops the message without sending. The only caller always passes a 4-byte length
                // array.
                if(sendData.length != (sendCommand.getLength() - 8)){
                    // 送信データ不正となる場合、送信はしない
                    return;
                }
                byte[] sendByteData = new byte[sendCommand.getLength()];
                sendByteData[0] = sendCommand.getCodeByte()[0];                     // Command(Upper)
                sendByteData[1] = sendCommand.getCodeByte()[1];                     // Command(Under)
                sendByteData[2] = (byte)resultCode.getCode();                       // Result
                sendByteData[3] = 0;                                                // Reserved(Not Used)
                sendByteData[4] = 0;                                                // Reserved(Not Used)
                sendByteData[5] = 0;                                                // Reserved(Not Used)
                sendByteData[6] = 0;                                                // Reserved(Not Used)
                sendByteData[7] = 1;                                                // API Version(Upper)
                // The payload fills bytes 8-11, right after the header.
                System.arraycopy(sendData, 0, sendByteData, 8, sendData.length);
                KmiCommunication.INSTANCE.sendMessage(sendByteData);
            }
        },
        /**
         * Metadata frames use only the four-argument send; the two-argument form does nothing for
         * this command.
         */
        ON_SEND_KSP_CMD_RETURN_CD_META_INFO(KmiProtocol.SendCommand.KSP_CMD_RETURN_CD_META_INFO) {
            @Override
            protected void doSend(ResultCode resultCode, byte[] sendData) {
            }

            @Override
            protected void doSend(ResultCode resultCode, int frameNum, int totalFrame, byte[] sendData) {
                int dataLength = sendData.length;
                // The buffer is the 12-byte header plus the payload, so one call can carry any
                // slice of the cached result. Example: frame 1 of 3 with 4096 bytes gives bytes
                // 4-7 = 00 01 00 03 and bytes 8-11 = 00 00 10 00.
                byte[] sendByteData = new byte[sendCommand.getLength() + dataLength];
                sendByteData[0] = sendCommand.getCodeByte()[0];                     // Command(Upper)
                sendByteData[1] = sendCommand.getCodeByte()[1];                     // Command(Under)
                sendByteData[2] = (byte)resultCode.getCode();                       // Result
                sendByteData[3] = 0;                                                // Reserved(Not Used)
                // Only the low 16 bits of the frame index and of the total are written,
                // big-endian.
                sendByteData[4] = (byte)(frameNum >> 8 & 0xFF);                     // Frame Data Num(Upper)
                sendByteData[5] = (byte)(frameNum >> 0 & 0xFF);                     // Frame Data Num(Under)
                sendByteData[6] = (byte)(totalFrame >> 8 & 0xFF);                   // Total Frame Data Num(Upper)
                sendByteData[7] = (byte)(totalFrame >> 0 & 0xFF);                   // Total Frame Data Num(Under)
                sendByteData[8] = (byte)(dataLength >> 24 & 0xFF);                  // Current Frame Size(MSB)
                sendByteData[9] = (byte)(dataLength >> 16 & 0xFF);                  // Current Frame Size
                sendByteData[10] = (byte)(dataLength >> 8 & 0xFF);                  // Current Frame Size
                // Last byte of the 32-bit big-endian payload length.
                sendByteData[11] = (byte)(dataLength >> 0 & 0xFF);
                System.arraycopy(sendData, 0, sendByteData, 12, dataLength);
                KmiCommunication.INSTANCE.sendMessage(sendByteData);
            }
        },
        /**
         * Cancel acknowledgement, with the same 8-byte layout as the other acknowledgements.
         */
        ON_SEND_KSP_CMD_RETURN_CANCEL(KmiProtocol.SendCommand.KSP_CMD_RETURN_CANCEL) {
            @Override
            protected void doSend(ResultCode resultCode, byte[] sendData) {
                byte[] sendByteData = new byte[sendCommand.getLength()];
                sendByteData[0] = sendCommand.getCodeByte()[0];                     // Command(Upper)
                sendByteData[1] = sendCommand.getCodeByte()[1];                     // Command(Under)
                sendByteData[2] = (byte)resultCode.getCode();                       // Result
                sendByteData[3] = 0;                                                // Reserved(Not Used)
                sendByteData[4] = 0;                                                // Reserved(Not Used)
                sendByteData[5] = 0;                                                // Reserved(Not Used)
                sendByteData[6] = 0;                                                // Reserved(Not Used)
                sendByteData[7] = 1;                                                // API Version(Upper)
                KmiCommunication.INSTANCE.sendMessage(sendByteData);
            }
        },
        /**
         * Echo reply: header only, carrying the result code passed in.
         */
        ON_SEND_KSP_CMD_ECHO_RESPONSE(KmiProtocol.SendCommand.KSP_CMD_ECHO_RESPONSE) {
            @Override
            protected void doSend(ResultCode resultCode, byte[] sendData) {
                byte[] sendByteData = new byte[sendCommand.getLength()];
                sendByteData[0] = sendCommand.getCodeByte()[0];                     // Command(Upper)
                sendByteData[1] = sendCommand.getCodeByte()[1];                     // Command(Under)
                sendByteData[2] = (byte)resultCode.getCode();                       // Result
                sendByteData[3] = 0;                                                // Reserved(Not Used)
                sendByteData[4] = 0;                                                // Reserved(Not Used)
                sendByteData[5] = 0;                                                // Reserved(Not Used)
                sendByteData[6] = 0;                                                // Reserved(Not Used)
                sendByteData[7] = 1;                                                // API Version(Upper)
                KmiCommunication.INSTANCE.sendMessage(sendByteData);
            }
        };


        /** 送信コマンド情報 */
        protected final SendCommand sendCommand;
        /** 送信コマンド処理 */
        protected abstract void doSend(ResultCode resultCode, byte[] sendData);
        /**
         * The default does nothing; only the metadata constant overrides this framed variant.
         */
        protected void doSend(ResultCode resultCode, int frameNum, int totalFrame, byte[] sendData){};

        /**
         * コンストラクタ
         */
        private OnSendCommand(SendCommand sendCommand) {
            this.sendCommand = sendCommand;
        }

        /** 送信処理呼び出し */
        public void send(ResultCode resultCode, byte[] sendData) {
            doSend(resultCode, sendData);
        }

        /** 送信処理呼び出し */
        public void send(ResultCode resultCode, int frameNum, int totalFrame, byte[] sendData) {
            // Only the metadata reply gives this form any effect; for the other constants it is a
            // no-op.
            doSend(resultCode, frameNum, totalFrame, sendData);
        }
    }


    /** 受信コマンドによる受信処理 列挙型 */
    private enum OnReceiveCommand {
        /**
         * Peer's connect command. Listeners are told first, then the 9-byte connect reply goes
         * out; it needs no payload, hence null.
         */
        ON_RECEIVE_KSP_CMD_CONNECT(ReceiveCommand.KSP_CMD_CONNECT) {
            @Override
            protected final void doReceive(byte[] receiveData) {
                // コネクション設定
                KmiCommunication.INSTANCE.notifyJkppStatusChanged(true);

                // 応答送信
                OnSendCommand.ON_SEND_KSP_CMD_RETURN_CONNECT.send(ResultCode.KSP_GET_RESULT_OK, null);
            }
        },
        /**
         * Peer's disconnect command. Listeners hear of the disconnect, then the transport is
         * restarted so a new connection can be accepted; no reply is sent.
         */
        ON_RECEIVE_KSP_CMD_DISCONNECT(ReceiveCommand.KSP_CMD_DISCONNECT) {
            @Override
            protected final void doReceive(byte[] receiveData) {
                // コネクション設定をクリア
                KmiCommunication.INSTANCE.notifyJkppStatusChanged(false);

                // 再接続に必要な内部処理
                KmiCommunication.INSTANCE.jkppComm.restart();
            }
        },
        /**
         * TOC lookup: acknowledge at once, then search asynchronously and report completion with a
         * separate notice. Any earlier cached result stays in place until this search completes.
         */
        ON_RECEIVE_KSP_CMD_EVENT_CD_TOC_LOOKUP(ReceiveCommand.KSP_CMD_EVENT_CD_TOC_LOOKUP) {
            @Override
            protected final void doReceive(byte[] receiveData) {
                // 最初に受け取ったことに対する応答を送る
                OnSendCommand.ON_SEND_KSP_CMD_RETURN_CD_TOC_LOOKUP.send(ResultCode.KSP_GET_RESULT_OK, null);

                // Null when the XML cannot be parsed; the value goes to the media server as is.
                String toc = KspCmdEventCdTocLookup.getTocInRequestFile(receiveData);
                MediaServer.INSTANCE.findAlbumsFromToc(toc, new FindAlbumsFromTocListener() {
                    @Override
                    public void onCompleted(Result result, byte[] data) {
                        // A successful search with data is cached for later metadata requests, and
                        // its byte length is reported. Anything else clears the cache and reports
                        // length 0, so a following metadata request gets the unavailable error.
                        if (result == Result.OK && data != null) {
                            // The constructor copies the data, so later changes to the caller's
                            // array do not reach the cache.
                            KmiCommunication.INSTANCE.lookupResult = new LookupResult(0, data);
                            sendResponse(ResultCode.KSP_GET_RESULT_OK, data.length);
                        } else {
                            KmiCommunication.INSTANCE.lookupResult = null;
                            sendResponse(convResultCode(result), 0);
                        }
                    }

                    // Maps the search outcome to a protocol code. Network, server and timeout
                    // failures share one code, and any value not listed falls to unavailable. An
                    // OK result reaches here only with null data, so it is reported as OK with
                    // length 0.
                    private ResultCode convResultCode(Result result) {
                        ResultCode resultCode;
                        switch (result) {
                            case OK:
                                resultCode = ResultCode.KSP_GET_RESULT_OK;
                                break;
                            case NoData:
                                resultCode = ResultCode.KSP_GET_RESULT_ERR_NO_DATA;
                                break;
                            case NetworkError:
                            case ServerError:
                            case Timeout:
                                resultCode = ResultCode.KSP_GET_RESULT_ERR_NETWORK;
                                break;
                            case InvalidArgument:
                                resultCode = ResultCode.KSP_GET_RESULT_ERR_PARAMETER;
                                break;
                            case InternalError:
                            default:
                                resultCode = ResultCode.KSP_GET_RESULT_ERR_UNAVAILABLE;
                                break;
                        }
                        return resultCode;
                    }

                    // Encodes the length as the 4-byte big-endian payload the notice requires; for
                    // example 300 becomes 00 00 01 2C.
                    private void sendResponse(ResultCode resultCode, int length) {
                        byte[] data = new byte[4];
                        data[0] = (byte)(length >> 24 & 0xFF);                     // Data Length(MSB)
                        data[1] = (byte)(length >> 16 & 0xFF);
                        data[2] = (byte)(length >> 8 & 0xFF);
                        data[3] = (byte)(length >> 0 & 0xFF);
                        Log.d(TAG, "Result Code:" + resultCode + ", Length:" + length);
                        OnSendCommand.ON_SEND_KSP_CMD_NOTIFY_CD_TOC_LOOKUP.send(resultCode, data);
                    }
                });
            }
        },
        /**
         * Metadata request: streams the cached search result in frames no larger than the packet
         * size the peer asks for. Checks run in order: no cached result, message shorter than 6
         * bytes, packet size of 0 or less. Each failure sends one empty frame with index and total
         * 0.
         */
        ON_RECEIVE_KSP_CMD_GET_CD_META_INFO(ReceiveCommand.KSP_CMD_GET_CD_META_INFO) {
            @Override
            protected final void doReceive(byte[] receiveData) {
                if (KmiCommunication.INSTANCE.lookupResult == null) {
                    // エラー
                    OnSendCommand.ON_SEND_KSP_CMD_RETURN_CD_META_INFO.send(ResultCode.KSP_GET_RESULT_ERR_UNAVAILABLE, 0, 0, new byte[0]);
                } else if (receiveData == null || receiveData.length < getReceiveCommand().getLength()) {
                    // 受信データ不正
                    OnSendCommand.ON_SEND_KSP_CMD_RETURN_CD_META_INFO.send(ResultCode.KSP_GET_RESULT_ERR_PARAMETER, 0, 0, new byte[0]);
                } else if (KspCmdGetCdMetaInfo.getPacketSize(receiveData) <= 0) {
                    // パケットサイズ不正
                    OnSendCommand.ON_SEND_KSP_CMD_RETURN_CD_META_INFO.send(ResultCode.KSP_GET_RESULT_ERR_PARAMETER, 0, 0, new byte[0]);
                } else {
                    int packetSize = KspCmdGetCdMetaInfo.getPacketSize(receiveData);

                    // パケット数を算出（小数点以下切り上げ）
                    int packetTotal = (int)(((long)KmiCommunication.INSTANCE.lookupResult.data.length + (packetSize - 1L)) / packetSize);

                    // 最後以外は包括ブロックを全て送信する
                    for (int index = 0; index < packetTotal -1; index++) {
                        byte[] sendData = new byte[packetSize];
                        System.arraycopy(KmiCommunication.INSTANCE.lookupResult.data, index * packetSize, sendData, 0, packetSize);
                        OnSendCommand.ON_SEND_KSP_CMD_RETURN_CD_META_INFO.send(ResultCode.KSP_GET_RESULT_OK, index, packetTotal, sendData);
                    }

                    // 最後のパケットを送信する
                    int lastPacketSize = KmiCommunication.INSTANCE.lookupResult.data.length % packetSize;
                    // 割り切れる場合、最後のパケットは満杯
                    if (lastPacketSize == 0 && KmiCommunication.INSTANCE.lookupResult.data.length > 0) {
                        lastPacketSize = packetSize;
                    }
                    byte[] sendData = new byte[lastPacketSize];
                    System.arraycopy(KmiCommunication.INSTANCE.lookupResult.data, KmiCommunication.INSTANCE.lookupResult.data.length - lastPacketSize, sendData, 0, lastPacketSize);
                    // Frame indices are zero-based, so the last one is packetTotal - 1.
                    OnSendCommand.ON_SEND_KSP_CMD_RETURN_CD_META_INFO.send(ResultCode.KSP_GET_RESULT_OK, packetTotal - 1, packetTotal, sendData);
                }
            }
        },
        /**
         * Cancel: asks the media server to cancel, then acknowledges at once. No state here
         * changes, so a cached result survives.
         */
        ON_RECEIVE_KSP_CMD_CANCEL(ReceiveCommand.KSP_CMD_CANCEL) {
            @Override
            protected final void doReceive(byte[] receiveData) {
                // 処理をキャンセルする
                MediaServer.INSTANCE.cancel();

                // キャンセル完了応答を返す
                OnSendCommand.ON_SEND_KSP_CMD_RETURN_CANCEL.send(ResultCode.KSP_GET_RESULT_OK, null);
            }
        },
        /**
         * Echo request: replies with an OK header and ignores the message body.
         */
        ON_RECEIVE_KSP_CMD_ECHO_REQUEST(ReceiveCommand.KSP_CMD_ECHO_REQUEST) {
            @Override
            protected final void doReceive(byte[] receiveData) {

                // ECHOレスポンスを返す
                OnSendCommand.ON_SEND_KSP_CMD_ECHO_RESPONSE.send(ResultCode.KSP_GET_RESULT_OK, null);
            }
        };


        /**
         * Links each handler to its command; the dispatch loop compares this command's code with
         * the incoming one.
         */
        private final ReceiveCommand receiveCommand;

        /** 受信処理 */
        protected abstract void doReceive(byte[] receiveData);


        /**
         * コンストラクタ
         */
        private OnReceiveCommand(ReceiveCommand receiveCommand) {
            this.receiveCommand = receiveCommand;
        }


        public ReceiveCommand getReceiveCommand() {
            return receiveCommand;
        }


        /** 受信処理呼び出し */
        public void receive(byte[] receiveData) {
            // Called on the executor thread from the dispatch loop.
            doReceive(receiveData);
        }


    }


    /** 前回検索結果 */
    private static class LookupResult {
        private final int result;
        /**
         * Private copy of the search bytes, which the metadata handler slices into frames.
         */
        private final byte[] data;

        /**
         * コンストラクタ
         * @param data 検索結果データ
         */
        LookupResult(int result, byte[] data) {
            this.result = result;
            // Copying keeps the cache separate from the caller's array; null stays null, though
            // the only caller never passes null.
            if (data != null) {
                this.data = new byte[data.length];
                System.arraycopy(data, 0, this.data, 0, data.length);
            } else {
                this.data = null;
            }
        }
    }

}
