// Stand-in for the SIP stack's core (minified, names as called). No SIP network is reachable:
// it keeps the settings, accounts and calls the app gives it and places no real calls. It reports
// registration and call states to the listener on the main thread, after the call that caused them.
package d.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import sip.chat.ChatRoom;

public class f_2 {
    final i_2 listener;
    final Context context;
    final List<j_2> accounts = new ArrayList<j_2>();
    final List<e_2> authInfos = new ArrayList<e_2>();
    final List<c_2> calls = new ArrayList<c_2>();
    final b_2 config = new b_2();
    final Handler loop = new Handler(Looper.getMainLooper());
    j_2 defaultAccount;
    boolean networkReachable;
    boolean speaker;
    String userAgent;

    f_2(i_2 listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /** True while a call is in progress. */
    public boolean l() {
        return !calls.isEmpty();
    }

    /** Interprets a number or SIP URL as an address on the default account's domain. */
    public a_2 b(String url) {
        String text = url;
        if (text != null && text.indexOf('@') < 0 && defaultAccount != null && defaultAccount.realm != null) {
            text = text + "@" + defaultAccount.realm;
        }
        a_2 address = a_2.parse(text);
        if (address == null) throw new g_2("cannot interpret " + url);
        return address;
    }

    /** The default account, or null. */
    public j_2 a() {
        return defaultAccount;
    }

    /** True when the network is reachable. */
    public boolean H() {
        return networkReachable;
    }

    /** Tells the core whether the network is reachable; then an account set to register registers. */
    public void x(boolean reachable) {
        networkReachable = reachable;
        if (reachable && defaultAccount != null && defaultAccount.register) loop.post(() -> listener.registrationChanged(true));
    }

    /** New call parameters (for the given call, or defaults for null). */
    public d_2 k(c_2 call) {
        return new d_2();
    }

    /**
     * Invites address; returns the new call. The app places a call only once the other party has
     * answered (its callback), so the call rings for a second, then connects unless it was
     * terminated meanwhile.
     */
    public c_2 B(a_2 address, d_2 params) {
        if (!networkReachable) throw new g_2("network unreachable");
        c_2 call = new c_2(address);
        calls.add(call);
        loop.post(() -> listener.callStateChanged(call, c_2.State.RINGING));
        loop.postDelayed(() -> { if (calls.contains(call)) listener.callStateChanged(call, c_2.State.CONNECTED); }, 1000);
        return call;
    }

    /** Terminates a call; the listener hears that it ended. */
    public void E(c_2 call) {
        if (calls.remove(call)) loop.post(() -> listener.callStateChanged(call, c_2.State.ENDED));
    }

    /** The current call, or null. */
    public c_2 A() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** Number of calls. */
    public int p() {
        return calls.size();
    }

    /** Speaker on/off. */
    public void c(boolean on) {
        speaker = on;
    }

    /** One iteration of the core's loop. */
    public void r() {
    }

    /** Android context for the core. */
    public void s(Context context) {
    }

    /** Ring-back tone file. */
    public void j(String path) {
    }

    /** Root CA file for TLS. */
    public void g(String path) {
    }

    /** Play file. */
    public void i(String path) {
    }

    /** Echo canceller off. */
    public void e() {
    }

    /** Record file. */
    public void f(String path) {
    }

    /** Video capture and display. */
    public void v(boolean capture, boolean display) {
    }

    /** A boolean core option. */
    public void o(boolean enabled) {
    }

    /** Microphone gain. */
    public void D(float gain) {
    }

    /** Applies the settings. */
    public void m() {
    }

    /** User agent name and version. */
    public void w(String name, String version) {
        userAgent = name + "/" + version;
    }

    /** A new, unregistered account. */
    public j_2 n() {
        return new j_2();
    }

    /** Removes all accounts. */
    public void y() {
        accounts.clear();
        defaultAccount = null;
    }

    /** Adds an account. */
    public void z(j_2 account) {
        accounts.add(account);
    }

    /** The configuration store. */
    public b_2 u() {
        return config;
    }

    /** Removes all auth entries. */
    public void F() {
        authInfos.clear();
    }

    /** Adds an auth entry. */
    public void t(e_2 authInfo) {
        authInfos.add(authInfo);
    }

    /** A boolean core option. */
    public void G(boolean enabled) {
    }

    /** Sets the default account. */
    public void q(j_2 account) {
        defaultAccount = account;
    }

    /** The chat room with peer. */
    public ChatRoom getChatRoom(String peer) {
        return new ChatRoom(peer);
    }
}
