/*
 * An invisible View that, once attached to a window, themes and wires the buttons of its own
 * layout, found by resource name, and then refreshes their colors from a remote JSON file. The one
 * class plays three roles chosen by the mode field: mode 0 is the view in the layout, which
 * applies the UI and starts a single fetch; mode 1 is a background Runnable that downloads and
 * saves the colors; mode 2 is a Runnable posted back to re-apply the UI on the original view.
 * Button looks are built from the "AppConfig" SharedPreferences, so the fetch and the UI share
 * data only through those keys. A click on the copy button puts the MAC text on the clipboard, and
 * a click on the reload button restarts the main activity in a cleared task.
 */
package com.obvidor.veeepeeen.ui.login;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.flextv.livestore.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * MacUiHelper — objetivo: não pode travar a MainActivity
 *
 * Ele:
 *  - aplica cores no botão a partir do SharedPreferences (fallback padrão)
 *  - busca o cores.json em segundo plano e reaplica o tema
 *  - melhora o clique do MAC (copia/recarrega)
 *  - no Modo TV/Leanback: oculta o Copiar e mantém o botão "Recarregar"
 *
 * Zero dependência de label no XML
 */
public class MacUiHelper extends View implements View.OnClickListener, Runnable {

    /**
     * The one-argument constructor is also used in run() to build the mode 1 and mode 2 instances;
     * those are only run as Runnables and are not added to a view hierarchy.
     */
    public MacUiHelper(Context context) { super(context); }
    public MacUiHelper(Context context, AttributeSet attrs) { super(context, attrs); }
    public MacUiHelper(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /**
     * Resolved by name in refreshUiFromPrefs and compared with the clicked view's id in onClick;
     * each stays 0 until the first refresh, and also when a name is not found, since getIdentifier
     * returns 0 then.
     */
    private int idCopy, idReload, idTxtMac;

    // --------------------------------------------------------------
    // DRAWABLE (estado selecionado / normal) usando SharedPreferences
    // --------------------------------------------------------------
    public static void applyButtonTheme(Context ctx, View btn) {
        // Builds two gradient drawables from the same colors that differ only in stroke color, and
        // installs them as a state list: focused or pressed shows the focus border, anything else
        // the normal border. A state list uses the first entry that matches, so the empty
        // catch-all set has to be added last.
        try {
            if (ctx == null || btn == null) return;

            SharedPreferences prefs = ctx.getSharedPreferences("AppConfig", Context.MODE_PRIVATE);

            // Each stored string is parsed with its own fallback, so a stored value that
            // Color.parseColor rejects gives the same color as a missing key.
            int startColor = parseColorSafe(prefs.getString("START_COLOR_XML", "#000000"), 0xFF000000);
            int endColor   = parseColorSafe(prefs.getString("END_COLOR_XML", "#010651"), 0xFF010651);

            int borderNormal = parseColorSafe(prefs.getString("BORDER_COLOR_NORMAL", "#000000"), 0xFF000000);
            int borderFocus  = parseColorSafe(prefs.getString("BORDER_COLOR_FOCUS", "#f2f2f2"), 0xFFF2F2F2);

            // Sizes are stored in dp and converted here, e.g. 2 dp at density 2.0 becomes 4 px;
            // zero or a negative value becomes 0 px.
            int borderWidth = dpToPx(ctx, prefs.getInt("BORDER_WIDTH_DP", 2));
            float radius    = dpToPx(ctx, prefs.getInt("CORNER_RADIUS_DP", 4));

            GradientDrawable gdNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ startColor, endColor });
            gdNormal.setCornerRadius(radius);
            gdNormal.setStroke(borderWidth, borderNormal);

            GradientDrawable gdSelected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ startColor, endColor });
            gdSelected.setCornerRadius(radius);
            gdSelected.setStroke(borderWidth, borderFocus);

            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{ android.R.attr.state_focused }, gdSelected);
            bg.addState(new int[]{ android.R.attr.state_pressed }, gdSelected);
            bg.addState(new int[]{}, gdNormal);

            // Clearing the tint list stops a theme tint from recoloring the new gradient
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) btn.setBackgroundTintList(null);

            // setBackground may replace the view's padding with the drawable's own padding, so the
            // current values are saved first and put back after.
            int pl = btn.getPaddingLeft();
            int pt = btn.getPaddingTop();
            int pr = btn.getPaddingRight();
            int pb = btn.getPaddingBottom();

            btn.setBackground(bg);
            btn.setPadding(pl, pt, pr, pb);
        } catch (Throwable ignored) {}
    }

    /**
     * Shows the title followed by the throwable's message as a long toast; a null message appears
     * as "null".
     */
    private static void showError(Context ctx, String title, Throwable t) {
        try {
            if (ctx == null) return;
            String msg = title + t.getMessage();
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {}
    }

    /**
     * Walks the ContextWrapper chain down to an Activity, e.g. a themed wrapper around an Activity
     * resolves to that Activity. It returns null when the chain reaches a non-wrapper context or a
     * null base, or when a wrapper's base is the wrapper itself.
     */
    private static Activity findActivity(Context ctx) {
        Context c = ctx;
        while (c != null) {
            if (c instanceof Activity) return (Activity) c;
            if (c instanceof ContextWrapper) {
                Context base = ((ContextWrapper) c).getBaseContext();
                if (base == c) break;
                c = base;
            } else break;
        }
        return null;
    }

    /**
     * Searches the activity's window when there is an activity, otherwise the given root; an id of
     * 0 (name not found) returns null at once.
     */
    private static View findView(Activity act, View root, int id) {
        if (id == 0) return null;
        if (act != null) return act.findViewById(id);
        if (root != null) return root.findViewById(id);
        return null;
    }

    /**
     * Counts the device as a TV if the project helper says so, if the UI mode type is television,
     * or if the leanback or television feature is present; any exception counts as not a TV.
     */
    private static boolean isSmartTv(Context ctx) {
        try {
            // usa helper do projeto
            if (Utils.checkIsTelevision(ctx)) return true;

            // fallback manual (não quebra)
            UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }

            PackageManager pm = ctx.getPackageManager();
            if (pm == null) return false;
            if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
            return pm.hasSystemFeature("android.hardware.type.television");
        } catch (Throwable ignored) {}
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Queues run() on the main thread after attachment, so in mode 0 the lookups happen once
        // this view is part of a hierarchy.
        post(this);
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == null) return;
            Context ctx = getContext();
            if (ctx == null) return;

            Activity act = findActivity(ctx);
            int id = v.getId();

            // Reload builds an explicit intent by class name within this package; NEW_TASK with
            // CLEAR_TASK drops the current task, and the calling activity is also finished.
            if (id == idReload) {
                Toast.makeText(ctx, "Verificando MAC no painel...", Toast.LENGTH_SHORT).show();

                Intent i = new Intent();
                i.setClassName(ctx.getPackageName(), "com.obvidor.MainActivity");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (act != null) {
                    act.startActivity(i);
                    act.finish();
                } else {
                    ctx.startActivity(i);
                }
                return;
            }

            if (id == idCopy) {
                View root = getRootView();
                View mv = findView(act, root, idTxtMac);
                if (mv instanceof TextView) {
                    CharSequence cs = ((TextView) mv).getText();
                    if (cs != null) {
                        String mac = cs.toString().trim();
                        // Removes a leading "MAC" label, in any case and with an optional colon
                        // and spaces, e.g. "Mac : ab:cd" becomes "ab:cd" and then "AB:CD".
                        mac = mac.replaceFirst("(?i)^mac\\s*:?\\s*", "").trim();
                        // Empty text or a "--" placeholder is taken to mean the MAC has not
                        // loaded, so nothing is copied.
                        if (mac.isEmpty() || mac.contains("--")) {
                            Toast.makeText(ctx, "MAC ainda não carregado.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mac = mac.toUpperCase(Locale.ROOT);

                        ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cb != null) {
                            cb.setPrimaryClip(ClipData.newPlainText("MAC", mac));
                            Toast.makeText(ctx, "MAC copiado: " + mac, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return;
            }

        } catch (Throwable t) {
            // Any failure while handling a click is shown as a toast instead of propagating.
            showError(getContext(), "Erro clique: ", t);
        }
    }

    /**
     * Aplica UI conforme Android/TV:
     *  - TV/Leanback: botão Recarregar sem copiar
     *  - Demais aparelhos: copiar + recarregar
     */
    public void refreshUiFromPrefs() {
        // Resolves ids by name on every call and skips any view it cannot find. It runs once on
        // attach and again after a successful fetch; it can safely run twice because it only sets
        // text case, visibility, listeners and backgrounds.
        try {
            Context ctx = getContext();
            if (ctx == null) return;

            Activity act = findActivity(ctx);
            View root = getRootView();
            Resources r = ctx.getResources();
            String pkg = ctx.getPackageName();

            idCopy   = r.getIdentifier("btn_copy_mac", "id", pkg);
            idReload = r.getIdentifier("btn_reload",   "id", pkg);
            idTxtMac = r.getIdentifier("txt_mac",      "id", pkg);

            // força MAC em MAIÚSCULO
            View mv = findView(act, root, idTxtMac);
            if (mv instanceof TextView) {
                TextView tv = (TextView) mv;
                // setAllCaps changes only how the text is drawn, so the stored text is also
                // uppercased, and later reads of it return the uppercase form.
                tv.setAllCaps(true);
                CharSequence cs = tv.getText();
                if (cs != null) tv.setText(cs.toString().toUpperCase(Locale.ROOT));
            }

            int idSpacer = r.getIdentifier("btn_spacer", "id", pkg);

            View vCopy   = findView(act, root, idCopy);
            View vReload = findView(act, root, idReload);
            View vSpacer = findView(act, root, idSpacer);

            boolean isTv = isSmartTv(ctx);

            // TV: OCULTA o Copiar
            if (isTv) {
                // On a TV the copy button and the spacer are both hidden and the copy button gets
                // no listener from this method.
                if (vCopy != null) vCopy.setVisibility(View.GONE);

                // E TIRA O VÃO ENTRE MAC e RECARREGAR
                if (vSpacer != null) vSpacer.setVisibility(View.GONE);
            } else {
                // Demais aparelhos: mantém Copiar + CONTINUA usando spacer
                if (vCopy != null) {
                    vCopy.setVisibility(View.VISIBLE);
                    vCopy.setOnClickListener(this);
                    applyButtonTheme(ctx, vCopy);
                }

                if (vSpacer != null) vSpacer.setVisibility(View.VISIBLE);
            }

            // Recarregar sempre visível
            if (vReload != null) {
                vReload.setVisibility(View.VISIBLE);
                vReload.setOnClickListener(this);
                applyButtonTheme(ctx, vReload);

                // foco automático na TV
                // Focus is requested only while startedFetch is false, which is the first refresh;
                // the refresh after a fetch runs on this same view with startedFetch already true,
                // so it does not move focus again.
                if(isTv && !startedFetch) vReload.requestFocus();
            }

        } catch (Throwable t) {
            showError(getContext(), "Erro MacUiHelper: ", t);
        }
    }

    // --------------------------------------------------------------
    // AUTO-FETCH EXTERNO (para atualizar SharedPreferences sem mexer na MainActivity)
    // - busca o cores.json, salva e reaplica o tema dentro da MainActivity.
    // --------------------------------------------------------------
    private static final String URL_COLORS = "https://config.example/cores.json";
    /**
     * Set on the first mode-0 run, so each view instance starts at most one fetch even if it is
     * attached again; it also gates the TV focus request.
     */
    private boolean startedFetch = false;

    /**
     * Rounds the dp-to-px conversion, e.g. 3 dp at density 1.5 gives 4.5, rounded to 5 px; zero or
     * negative input returns 0 without asking for display metrics.
     */
    private static int dpToPx(Context ctx, int dp) {
        if (dp <= 0) return 0;
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
    }

    /**
     * After trimming, the value needs a '#' and a length of 7 or 9; the characters after '#' are
     * not checked here, and parseColorSafe later falls back if they do not parse.
     */
    private static boolean isValidColor(String s) {
        if (s == null) return false;
        s = s.trim();
        if (s.isEmpty()) return false;
        if (!s.startsWith("#")) return false;
        int len = s.length();
        return len == 7 || len == 9; // #RRGGBB ou #AARRGGBB
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it does not know; that and any
     * other throwable give the fallback.
     */
    private static int parseColorSafe(String c, int fallback) {
        try {
            if (c == null) return fallback;
            c = c.trim();
            if (c.isEmpty()) return fallback;
            return Color.parseColor(c);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Runs on the worker thread in mode 1. It returns true once a 200 response containing a '{'
     * has been parsed and handed to saveColorsFromJson, and that result tells run() to re-apply
     * the UI. saveColorsFromJson swallows its own errors, so true means the JSON parsed, not that
     * any key was stored.
     */
    private static boolean fetchAndSaveColors(Context ctx) {
        if (ctx == null) return false;

        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            String urlWithBuster = URL_COLORS + "?t=" + System.currentTimeMillis();
            URL url = new URL(urlWithBuster);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setDoInput(true);

            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Cache-Control", "no-cache");

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e("IBOMAX_CORES", "HTTP " + code);
                return false;
            }

            InputStream is = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);

            String json = sb.toString();
            int i = json.indexOf('{');
            // A body with no '{' at all is rejected here without trying to parse it.
            if (i < 0) return false;
            json = json.substring(i);

            JSONObject obj = new JSONObject(json);
            saveColorsFromJson(ctx, obj);
            return true;
        } catch (Throwable t) {
            Log.e("IBOMAX_CORES", "Erro ao buscar cores.json", t);
            return false;
        } finally {
            // Each close has its own try, so a failure closing the reader does not skip the
            // disconnect.
            try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Writes only keys that are present, non-null and valid; any other key keeps its stored value,
     * e.g. {"BORDER_WIDTH_DP":-1} or a non-numeric width leaves the width unchanged because optInt
     * yields -1 and fails the v >= 0 check.
     */
    public static void saveColorsFromJson(Context ctx, JSONObject o) {
        if (ctx == null || o == null) return;
        try {
            SharedPreferences.Editor ed = ctx.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit();

            if (!o.isNull("START_COLOR_XML")) {
                String s = o.optString("START_COLOR_XML", "");
                if (isValidColor(s)) ed.putString("START_COLOR_XML", s.trim());
            }
            if (!o.isNull("END_COLOR_XML")) {
                String s = o.optString("END_COLOR_XML", "");
                if (isValidColor(s)) ed.putString("END_COLOR_XML", s.trim());
            }
            if (!o.isNull("BORDER_COLOR_NORMAL")) {
                String s = o.optString("BORDER_COLOR_NORMAL", "");
                if (isValidColor(s)) ed.putString("BORDER_COLOR_NORMAL", s.trim());
            }
            if (!o.isNull("BORDER_COLOR_FOCUS")) {
                String s = o.optString("BORDER_COLOR_FOCUS", "");
                if (isValidColor(s)) ed.putString("BORDER_COLOR_FOCUS", s.trim());
            }

            if (!o.isNull("BORDER_WIDTH_DP")) {
                int v = o.optInt("BORDER_WIDTH_DP", -1);
                if (v >= 0) ed.putInt("BORDER_WIDTH_DP", v);
            }
            if (!o.isNull("CORNER_RADIUS_DP")) {
                int v = o.optInt("CORNER_RADIUS_DP", -1);
                if (v >= 0) ed.putInt("CORNER_RADIUS_DP", v);
            }

            // apply updates the in-memory preferences at once, so the refresh posted right after
            // this reads the new values.
            ed.apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Dispatches on mode; a view inflated from a layout has the default mode 0.
     */
    @Override
    public void run() {
        // Fluxo:
        //  modo 1) worker: busca cores.json e, se salvou, posta o modo 2 na view alvo
        //  modo 2) reaplica a UI na thread principal
        //  modo 0) atualiza UI e dispara a busca uma única vez

        try {
            if (mode == 1) {
                // On success the apply runnable is posted to the original view, so
                // refreshUiFromPrefs runs on the main thread; on failure nothing is re-applied and
                // the look from the stored values stays.
                if (fetchAndSaveColors(getContext())) {
                    MacUiHelper apply = target;
                    if (apply != null) {
                        View ui = apply.target;
                        if (ui != null) ui.post(apply);
                    }
                }
                return;
            }

            if (mode == 2) {
                // In mode 2, target is the original view, and it is that view whose UI is
                // refreshed.
                if (target != null) target.refreshUiFromPrefs();
                return;
            }

            // 1) atualiza UI
            refreshUiFromPrefs();

            // 2) puxa cores.json + reaplica
            if (!startedFetch) {
                startedFetch = true;
                Context ctx = getContext();
                if (ctx != null) {

                    // 3) Callback seguro: reaplica UI dentro da MAIN (thread principal)
                    MacUiHelper apply = new MacUiHelper(ctx);
                    apply.mode = 2;
                    apply.target = this;

                    // worker: faz a chamada pro cores.json e, se salvou, chama o refresh na UI
                    MacUiHelper worker = new MacUiHelper(ctx);
                    worker.mode = 1;
                    worker.target = apply;

                    // A plain thread keeps the network call off the main thread.
                    new Thread(worker).start();
                }
            }

        } catch (Throwable t) {
            Log.e("IBOMAX_CORES", "Erro MacUiHelper.run", t);
        }

    }

    // ---------------------------
    // Worker / Mode control
    // ---------------------------
    private int mode;                 // 0=UI, 1=WORKER, 2=APPLY_UI
    /**
     * For the worker it points to the apply instance, and for apply it points to the original
     * view; it is null on the view in the layout.
     */
    private MacUiHelper target;       // usado no modo worker/apply
}
