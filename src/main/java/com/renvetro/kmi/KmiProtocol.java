/*
 * Describes the wire format of the command protocol. It holds the command codes and lengths for
 * incoming and outgoing commands, and the result codes placed in replies. Static readers pull
 * fields out of received byte arrays. Multi-byte fields are read and written big-endian, the
 * ByteBuffer default. The communication class uses getCommandCode to dispatch, SendCommand to
 * build replies, and the nested readers to extract the TOC and the packet size.
 */
package com.renvetro.kmi;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class KmiProtocol {
    /**
     * Private constructor: only static members and nested types are used.
     */
    private KmiProtocol() {}
    /**
     * コマンドコードを取得します
     *
     * @param receivedData コマンド
     * @return コマンドコード
     */
    public static int getCommandCode (byte[] receivedData) {
        // Returns 0 on null or short input; no receive code is 0, so such a message is treated as
        // unknown.
        if (receivedData == null) {
            return 0;
        }

        if (receivedData.length < 2) {
            // コマンドは2 byte以上のデータ
            return 0;
        }

        ByteBuffer buff = ByteBuffer.wrap(receivedData, 0, 2);
        // Reads a signed big-endian 16-bit value; for example 0x7F 0xFF gives 32767, the echo
        // request.
        return buff.getShort();
    }

    /** KMI応答コード 列挙型 */
    public enum ResultCode {
        /**
         * Each value is written into a single reply byte.
         */
        KSP_GET_RESULT_OK(0),
        KSP_GET_RESULT_ERR_PARAMETER(1),
        KSP_GET_RESULT_ERR_NO_DATA(2),
        KSP_GET_RESULT_ERR_INFO_UPDATING(3),
        KSP_GET_RESULT_ERR_NETWORK(4 ),
        KSP_GET_RESULT_ERR_XML(5 ),
        KSP_GET_RESULT_ERR_API_VERSION(17 ),
        KSP_GET_RESULT_ERR_RECONNECTION(18 ),
        KSP_GET_RESULT_ERR_UNAVAILABLE(19 );

        private ResultCode(int code) {
            this.code = code;
        }
        private final int code;
        public int getCode() {
            return code;
        }
    };

    /**
     * KMI受信コマンド 列挙型<br>
     */
    public enum ReceiveCommand {
        /**
         * The second value is the expected message length, or -1 where it varies. Only the
         * metadata request's 6 is checked, by its handler.
         */
        KSP_CMD_CONNECT(0x0001, 3),
        KSP_CMD_DISCONNECT(0x0002, 2),
        /**
         * Variable length: the XML request file follows an 8-byte header.
         */
        KSP_CMD_EVENT_CD_TOC_LOOKUP(0x0010, -1),
        KSP_CMD_GET_CD_META_INFO(0x0012, 6),
        KSP_CMD_CANCEL(0x0FFF, 2),
        KSP_CMD_ECHO_REQUEST(0x7FFF, 2);

        /** コマンドコード */
        private final int code;

        /** 受信データ長(コマンドで固定している場合のみ、可変の場合は-1) */
        private final int length;

        /**
         * コンストラクタ
         * @param code コマンドコード
         */
        private ReceiveCommand(int code, int length) {
            this.code = code;
            this.length = length;
        }

        /**
         * コマンドコードを取得します
         * @return コマンドコード
         */
        public int getCode() {
            return code;
        }

        /**
         * 受信データ長を取得します(コマンドで固定している場合のみ)
         * @return 受信データ長
         */
        public int getLength() {
            return length;
        }
    };

    /**
     * KMI送信コマンド 列挙型<br>
     */
    public enum SendCommand {
        /** 通信確立応答 */
        KSP_CMD_RETURN_CONNECT(0x8001, 9),
        /** CDデータベース検索応答 */
        KSP_CMD_RETURN_CD_TOC_LOOKUP(0x8010, 8),
        /** CDデータベース検索完了通知 */
        KSP_CMD_NOTIFY_CD_TOC_LOOKUP(0x8011, 12),
        /** CDメタデータ取得応答 */
        KSP_CMD_RETURN_CD_META_INFO(0x8012, 12),
        /** キャンセル応答 */
        KSP_CMD_RETURN_CANCEL(0x8FFF, 8),
        /** ECHOレスポンス */
        KSP_CMD_ECHO_RESPONSE(0xFFFF, 8);


        /** コマンドコード */
        private final int code;
        /** コマンドコード（byte型） */
        private final byte[] codeByte;

        /** 送信データ長 */
        private final int length;

        /**
         * コンストラクタ
         *
         * @param code
         *            コマンドコード
         * @param length
         *            送信データ長
         */
        private SendCommand(int code, int length) {
            this.code = code;
            this.length = length;

            // Stores the low 16 bits big-endian, so 0x8012 becomes 0x80, 0x12. These two bytes
            // start every reply.
            this.codeByte = new byte[2];

            // int型からByte型に変換
            codeByte[0] =  ByteBuffer.allocate(2).putShort((short)code).array()[0];
            codeByte[1] =  ByteBuffer.allocate(2).putShort((short)code).array()[1];
        }

        /**
         * コマンドコードを取得します
         *
         * @return コマンドコード
         */
        public int getCode() {
            return code;
        }

        /**
         * 送信データ長を取得します
         *
         * @return 送信データ長
         */
        public int getLength() {
            return length;
        }

        /**
         * コマンドコードをバイト型で取得します
         *
         * @return コマンドコード（バイト型）
         */
        public byte[] getCodeByte() {
            // Returns the internal array itself; callers in this code only read it.
            return codeByte;
        }
    }

    /**
     * CD データベース検索要求コマンドI/Fクラス
     */
    public static class KspCmdEventCdTocLookup {

        /**
         * リクエストファイル種類<br>
         * ・'0' : XMLファイルによる通信を採用<br>
         *
         * @param receivedData データ
         * @return リクエストファイル種類
         */
        public static int getRequestType(byte[] receivedData) {
            // Byte at offset 2, read unsigned so it lies in 0-255.
            ByteBuffer buff =  ByteBuffer.wrap(receivedData, 2, 1);
            return buff.get() & 0xff;
        }

        /**
         * CDメタデータ最大取得数（XMLファイルにも記述）<br>
         *
         * @param receivedData データ
         * @return CDメタデータ最大取得数
         */
        public static int getMaxNumOfAcquired(byte[] receivedData) {
            ByteBuffer buff =  ByteBuffer.wrap(receivedData, 4, 2);
            // Signed big-endian short from bytes 4-5.
            return	buff.getShort();
        }

        /**
         * CDメタデータ言語（XMLファイルにも記述）<br>
         *
         * @param receivedData データ
         * @return CDメタデータ言語
         */
        public static int getMetaLanguage(byte[] receivedData) {
            ByteBuffer buff =  ByteBuffer.wrap(receivedData, 6, 2);
            // Signed big-endian short from bytes 6-7.
            return	buff.getShort();
        }

        /**
         * リクエストファイル（XML）からTOCを取得します<br>
         *
         * @param receivedData データ
         * @return TOC（取得できない場合はnull）
         */
        public static String getTocInRequestFile(byte[] receivedData) {
            // Any failure, including null input or a message too short to hold the XML, is caught,
            // and null is returned.
            String toc = null;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Both external entity features are turned off so the parser reads nothing beyond
                // the message bytes. A parser that rejects the setting continues without it.
                try {
                    // 外部エンティティを読み込まない
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // 未対応のパーサではそのまま続行
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The XML starts after the 8-byte header and runs to the end of the message.
                Document dom = builder.parse(new ByteArrayInputStream(receivedData, 8, receivedData.length - 8));

                XPath xpath = XPathFactory.newInstance().newXPath();
                // Selects the text of the TOC element in the first TOCRequest under the
                // DbUpdateRequest root.
                String expression = "/DbUpdateRequest/TOCRequest[1]/TOC/text()";
                toc = xpath.evaluate(expression, dom);
            } catch (Exception exception) {
                toc = null;
            }
            return toc;

        }
    }

    /** CD Meta情報取得コマンドクラス */
    public static class KspCmdGetCdMetaInfo {

        /**
         * データパケットサイズ<br>
         *
         * @param receivedData データ
         * @return データパケットサイズ
         */
        public static int getPacketSize (byte[] receivedData) {
            ByteBuffer buff =  ByteBuffer.wrap(receivedData, 2, 4);
            // Big-endian int from bytes 2-5. The caller first checks that the message is at least
            // 6 bytes long, and it rejects values of 0 or less.
            return buff.getInt();
        }
    }
}
