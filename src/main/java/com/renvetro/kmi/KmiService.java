/*
 * Android service that keeps the command link running for as long as it exists. On creation it
 * opens the media server, subscribes to connection changes and starts communication; on
 * destruction it undoes these in reverse order. Each connection change becomes a
 * permission-protected broadcast and a status-bar notification, shown while connected and removed
 * on disconnect.
 */
package com.renvetro.kmi;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.renvetro.kmi.KmiCommunication.JkppStateChangedListener;
import com.renvetro.mediaserver.MediaServer;

public class KmiService extends Service {
    /** ログ用タグ */
    private static final String TAG = "KmiService";

    /**
     * One fixed id, so cancel removes exactly the notification posted on connect, and a repeated
     * connect replaces it.
     */
    private static final int kNotificationId = 1;

    /** JKPP_STATE_CHANGEDの送受信に必要な権限(AndroidManifest.xmlで宣言) */
    static final String PERMISSION_JKPP_STATE_CHANGED = "com.renvetro.kmi.permission.JKPP_STATE_CHANGED";

    /** IBinder実装クラス */
    public class LocalBinder extends Binder {
    }

    // Binderのインスタンス化
    private final IBinder binder = new LocalBinder();

    /**
     * Called on the communication class's threads; onDisconnect may arrive twice for one
     * disconnect.
     */
    private JkppStateChangedListener listener = new JkppStateChangedListener() {
        @Override
        public void onConnect() {
            broadcastJkppStateChanged(true);
            notificationOn();
        }

        @Override
        public void onDisconnect() {
            broadcastJkppStateChanged(false);
            notificationOff();
        }
    };

    /*
     * Bindされた時呼ばれる
     */
    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder has no methods, so binding gives clients nothing beyond the connection
        // itself.
        return binder;
    }

    @Override
    public void onCreate() {
            // The listener is registered before start, so the first connect command cannot arrive
            // unobserved.
            MediaServer.INSTANCE.open(this);
            // 登録するリスナを設定(JKPP通信状態の通知)
            KmiCommunication.INSTANCE.registerListener(listener);
            // KMI通信を開始
            KmiCommunication.INSTANCE.start();
    }

    @Override
    public void onDestroy() {
        KmiCommunication.INSTANCE.stop();
            // 登録済みのリスナを解除(JKPP通信状態の通知)
            KmiCommunication.INSTANCE.unregisterListener(listener);

            MediaServer.INSTANCE.close();
    }

    /**
     * JKPP接続状態変更通知をBroadcastします。<br>
     * @param isConnected JKPP接続状態
     */
    private void broadcastJkppStateChanged(boolean isConnected) {
        Intent intent = new Intent();
        intent.putExtra("state", isConnected);
        intent.setAction("JKPP_STATE_CHANGED");
        // Receivers see the action JKPP_STATE_CHANGED with the boolean extra state, and only those
        // holding the permission receive it.
        getBaseContext().sendBroadcast(intent, PERMISSION_JKPP_STATE_CHANGED);
    }

    private void notificationOn() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setSmallIcon(R.mipmap.icon_status);                      // ステータスバーに表示されるアイコン
        builder.setContentTitle(getApplicationContext().getString(R.string.app_name)); // 通知の1行目の文字列を設定
        builder.setContentText(getApplicationContext().getString(R.string.notification));  // 通知の2行目に表示する文字列を設定

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        notificationManagerCompat.notify(kNotificationId, builder.build());
    }

    private void notificationOff() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        notificationManagerCompat.cancel(kNotificationId);
    }
}
