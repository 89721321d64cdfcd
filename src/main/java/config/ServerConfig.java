package config;

import android.os.Environment;

import app.selvitia.DomainConfig;

/**
 * Names of the servers the app talks to. The XMPP domain and host come from DomainConfig; the
 * other names follow from it or are the local stand-ins named in the README.
 */
public class ServerConfig {

    /** XMPP domain of every account. */
    public static final String domain = DomainConfig.getDomain();
    /** Host the client connects to; resolved through the hosts file like every other name. */
    public static final String host = DomainConfig.getDomain();
    /** Server JID that takes the admin ad-hoc commands. */
    public static final String jid = domain;
    /** The system bot that answers points, VIP and colour requests. */
    public static final String systemJid = "chat.example";
    /** Folder of exported chats; every caller appends a sub-folder and a file name. */
    public static final String archiveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SelviTia/Archive/";
    /** Password-restore form (stand-in web server on this machine). */
    public static final String RESTORE_PASSWORD_URL = "http://localhost:8097/restore";
    /** The chat server's web host: pictures sent in chats, the rooms' audio pages (stand-in web server on this machine). */
    public static final String WEB_URL = "http://" + host + ":8098/";
}
