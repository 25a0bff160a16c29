/**
 * Stand-in for the Tencent IM server, kept in this process (the SDK stand-in's TIMManager is its
 * one client). It keeps every identifier's conversations, offline-push settings and vendor push
 * tokens. A message sent in a conversation goes out under the conversation's owner: to the peer
 * for C2C, else to every other identifier that opened the same group or system conversation. It
 * lands in the receiver's conversation as unread, and reaches the client's listeners when the
 * receiver is the identifier logged in here. Images are uploaded on sending: the original, a
 * large (720 px) and a thumbnail (198 px) variant are kept under the app's cache dir, each with its own uuid.
 * A user who saved no offline-push settings gets the defaults: push on, the system's notification sound.
 * The server side itself: forceOffline and expireUserSig end a login the way the server does.
 */
package com.tencent.imsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class TIMServer {
    static final int ERR_NOT_INIT = 7001;
    static final int ERR_NOT_LOGIN = 7002;
    static final int ERR_PARAM = 7003;
    static final int ERR_NETWORK = 7004;
    static final int ERR_FILE = 7005;

    private static final Map<String, TIMConversation> conversations = new LinkedHashMap<>();
    private static final Map<String, TIMOfflinePushSettings> pushSettings = new HashMap<>();
    private static final Map<String, TIMOfflinePushToken> pushTokens = new HashMap<>();

    private TIMServer() {
    }

    /** The identifier is logged in elsewhere: the client here is signed out (onForceOffline). */
    public static void forceOffline(String identifier) {
        TIMManager.getInstance().signOut(identifier, false);
    }

    /** The identifier's userSig ran out: the client here is signed out (onUserSigExpired). */
    public static void expireUserSig(String identifier) {
        TIMManager.getInstance().signOut(identifier, true);
    }

    static synchronized TIMConversation conversation(String owner, TIMConversationType type, String peer) {
        String key = owner + "\n" + type + "\n" + peer;
        TIMConversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new TIMConversation(owner, type, peer);
            conversations.put(key, conversation);
        }
        return conversation;
    }

    static synchronized TIMOfflinePushSettings pushSettings(String identifier) {
        TIMOfflinePushSettings settings = pushSettings.get(identifier);
        if (settings == null) {
            // A user who saved nothing has the server's defaults: push on, the system's notification sound for each.
            settings = new TIMOfflinePushSettings();
            settings.setC2cMsgRemindSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            settings.setGroupMsgRemindSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            settings.setVideoSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        return settings;
    }

    static synchronized void setPushSettings(String identifier, TIMOfflinePushSettings settings) {
        pushSettings.put(identifier, settings);
    }

    /**
     * Stored only; no vendor push is ever sent, unlike the IM server.
     */
    static synchronized void setPushToken(String identifier, TIMOfflinePushToken token) {
        pushTokens.put(identifier, token);
    }

    static void send(TIMConversation from, TIMMessage msg, TIMValueCallBack<TIMMessage> callback) {
        TIMManager client = TIMManager.getInstance();
        // Only the identifier logged in here needs a connection; owners of other conversations
        // send without any login, unlike the IM server.
        if (from.owner.equals(client.identifier()) && !client.isConnected()) {
            msg.status = TIMMessageStatus.SendFail;
            callback.onError(ERR_NETWORK, "not connected");
            return;
        }
        for (TIMElem elem : msg.elems) {
            String error = elem instanceof TIMImageElem ? upload((TIMImageElem) elem, client.context()) : null;
            if (error != null) {
                msg.status = TIMMessageStatus.SendFail;
                callback.onError(ERR_FILE, error);
                return;
            }
        }
        msg.sender = from.owner;
        msg.msgId = UUID.randomUUID().toString();
        msg.timestamp = System.currentTimeMillis() / 1000;
        msg.self = true;
        msg.status = TIMMessageStatus.SendSucc;
        msg.conversation = from;
        from.messages.add(msg);
        callback.onSuccess(msg);

        if (from.type == TIMConversationType.C2C) {
            deliver(conversation(from.peer, TIMConversationType.C2C, from.owner), msg, client);
            return;
        }
        for (TIMConversation member : members(from)) {
            deliver(member, msg, client);
        }
    }

    private static synchronized ArrayList<TIMConversation> members(TIMConversation from) {
        ArrayList<TIMConversation> members = new ArrayList<>();
        for (TIMConversation c : conversations.values()) {
            if (c.type == from.type && c.peer.equals(from.peer) && !c.owner.equals(from.owner)) {
                members.add(c);
            }
        }
        return members;
    }

    private static void deliver(TIMConversation to, TIMMessage msg, TIMManager client) {
        TIMMessage copy = msg.copyFor(to);
        to.messages.add(copy);
        to.unread++;
        if (to.owner.equals(client.identifier())) {
            client.receive(copy);
        }
    }

    /** Uploads the image at the element's path; answers an error text, or null when done. */
    private static String upload(TIMImageElem elem, Context context) {
        if (!elem.imageList.isEmpty()) {
            return null;
        }
        if (context == null) {
            return "sdk not initialized";
        }
        File source = elem.getPath() == null ? null : new File(elem.getPath());
        if (source == null || !source.isFile()) {
            return "image file not found: " + elem.getPath();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            return "not an image: " + source.getPath();
        }
        String mime = String.valueOf(bounds.outMimeType);
        elem.imageFormat = mime.endsWith("jpeg") ? 1 : mime.endsWith("gif") ? 2 : mime.endsWith("png") ? 3 : mime.endsWith("bmp") ? 4 : 255;
        try {
            byte[] data = read(source);
            String uuid = UUID.nameUUIDFromBytes(data).toString();
            File dir = new File(context.getCacheDir(), "tim_server");
            dir.mkdirs();
            for (TIMImageType type : TIMImageType.values()) {
                int max = type == TIMImageType.Large ? 720 : type == TIMImageType.Thumb ? 198 : Integer.MAX_VALUE;
                float scale = Math.min(1f, (float) max / Math.max(width, height));
                int w = Math.max(1, Math.round(width * scale));
                int h = Math.max(1, Math.round(height * scale));
                // Each variant is a file of its own on the server, with its own uuid.
                String variant = uuid + "_" + type.name();
                File file = new File(dir, variant);
                Bitmap bitmap = scale < 1f ? BitmapFactory.decodeFile(source.getPath()) : null;
                try (OutputStream out = new FileOutputStream(file)) {
                    if (bitmap != null) {
                        Bitmap.createScaledBitmap(bitmap, w, h, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } else {
                        out.write(data);
                    }
                }
                elem.imageList.add(new TIMImage(type, variant, file, w, h));
            }
        } catch (IOException e) {
            elem.imageList.clear();
            return "upload failed: " + e.getMessage();
        }
        return null;
    }

    private static byte[] read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                off += n;
            }
        }
        return data;
    }
}
