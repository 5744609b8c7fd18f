/*
 * Fetches a JSON set of button colors, border width and corner radius over HTTP on a background
 * thread, then hands the body to the main thread, where it is parsed, checked and written into the
 * "AppConfig" SharedPreferences. fetchData is the entry point: it does the network work, and
 * either processResponse or handleError runs afterwards through a Handler on the main looper. Bad
 * or missing values are replaced by fixed defaults before saving, so a successful parse writes all
 * six keys.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Classe responsável por buscar e processar a resposta da API externa para configuração das cores e estilo dos botões
 */
public class ResponseHandler {

    private static final String API_URL = "https://config.example/cores.json";

    /**
     * The application context of the last fetchData call that gets past the null check.
     */
    public static Context contexto;

    public static void fetchData(Context context) {
        // Validação para evitar NullPointerException com context
        if (context == null) {
            Log.e("API_ERROR", "Contexto passado é nulo. Abortando requisição.");
            return;
        }

        contexto = context.getApplicationContext(); // Guardar referência estática ao contexto da aplicação (sem usar no fluxo)

        // The request runs on a new plain thread because Android rejects blocking network I/O on
        // the main thread; results come back through a main-looper Handler.
        new Thread(() -> {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                // Evita cache HTTP
                String urlWithBuster = API_URL + "?t=" + System.currentTimeMillis();
                URL url = new URL(urlWithBuster);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);
                // Together with the no-cache header and the timestamp query, turning off caches
                // keeps a stored copy from being returned in place of a fresh one.
                conn.setUseCaches(false);
                // Connecting and reading each give up after 6000 ms; a timeout throws into the
                // catch, which logs through handleError.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setDoInput(true);

                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setRequestProperty("Cache-Control", "no-cache");

                int code = conn.getResponseCode();
                // Only status 200 is read; any other code, including other 2xx codes, becomes an
                // exception and follows the same error path as a network failure.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the body is joined into one line; the JSON
                    // parser does not need them.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    // sb is effectively final, so the lambda can capture it; parsing and the
                    // preference write both happen on the main thread.
                    new Handler(Looper.getMainLooper()).post(() ->
                            processResponse(context, sb.toString()));
                } else {
                    throw new Exception("Erro na requisição: Código HTTP " + code);
                }

            } catch (Exception e) {
                // e is effectively final in the catch, so the lambda can capture it; a null
                // message is logged as "null".
                new Handler(Looper.getMainLooper()).post(() ->
                        handleError("Erro ao conectar com a API: " + e.getMessage()));
            } finally {
                // Runs on success and failure alike; close errors are swallowed so they never post
                // a second error.
                try {
                    if (reader != null) reader.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception ignore) {}
            }
        }).start();
    }

    // ---------- Processamento e salvamento ----------

    private static void processResponse(Context context, String response) {
        if (context == null) {
            Log.e("API_ERROR", "Contexto é nulo dentro de processResponse. Abortando.");
            return;
        }

        try {
            String json = response;
            // Text before the first '{', such as whitespace, is dropped; if there is no '{' at
            // all, the whole body goes to the parser, which throws into the catch below.
            int i = json.indexOf('{');
            if (i >= 0) json = json.substring(i);

            JSONObject responseJson = new JSONObject(json);

            // Obter valores da API com fallback padrão
            String startColor = responseJson.optString("START_COLOR_XML", "#FF7F00");
            String endColor = responseJson.optString("END_COLOR_XML", "#FF0000");
            String borderNormal = responseJson.optString("BORDER_COLOR_NORMAL", "#808080");
            String borderFocus = responseJson.optString("BORDER_COLOR_FOCUS", "#FFFFFF");
            // optInt also accepts numbers written as strings or with a fraction, e.g. 2.7 gives 2;
            // a missing or non-numeric value gives the default.
            int borderWidth = responseJson.optInt("BORDER_WIDTH_DP", 3);
            int cornerRadius = responseJson.optInt("CORNER_RADIUS_DP", 20);

            // Validação de cores HEX
            if (!isValidColor(startColor)) startColor = "#FF7F00";
            else startColor = startColor.trim();

            if (!isValidColor(endColor)) endColor = "#FF0000";
            else endColor = endColor.trim();

            // isValidColor checks only the '#' and a length of 7 or 9, so the characters after '#'
            // are not checked here; a rejected value gets the same default as a missing key.
            if (!isValidColor(borderNormal)) borderNormal = "#808080";
            else borderNormal = borderNormal.trim();

            if (!isValidColor(borderFocus)) borderFocus = "#FFFFFF";
            else borderFocus = borderFocus.trim();

            // Negative sizes go back to their defaults, while zero is kept.
            if (borderWidth < 0) borderWidth = 3;
            if (cornerRadius < 0) cornerRadius = 20;

            // Salvar em SharedPreferences
            SharedPreferences.Editor editor = context.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit();
            editor.putString("START_COLOR_XML", startColor);
            editor.putString("END_COLOR_XML", endColor);
            editor.putString("BORDER_COLOR_NORMAL", borderNormal);
            editor.putString("BORDER_COLOR_FOCUS", borderFocus);
            editor.putInt("BORDER_WIDTH_DP", borderWidth);
            editor.putInt("CORNER_RADIUS_DP", cornerRadius);
            // apply updates the in-memory copy at once and writes to disk in the background, so
            // readers in this process see the new values straight away.
            editor.apply();

            Log.d("API_RESPONSE", "✅ Configurações salvas no SharedPreferences!");

        } catch (Exception e) {
            // Malformed JSON ends here; nothing is saved, so earlier stored values stay in place.
            handleError("Erro ao processar a resposta da API: " + e.getMessage());
        }
    }

    /**
     * Only logs under the error tag; nothing is shown to the user.
     */
    private static void handleError(String errorMessage) {
        Log.e("API_ERROR", "❌ " + errorMessage);
    }

    // Helper para validar cores HEX (#RRGGBB ou #AARRGGBB)
    private static boolean isValidColor(String color) {
        // Example: " #FF7F00 " trims to 7 characters and passes, while "#FFF" (4 characters) or
        // "FF7F00" (no '#') fails.
        if (color == null) return false;
        String c = color.trim();
        if (c.isEmpty()) return false;
        if (!c.startsWith("#")) return false;
        int len = c.length();
        return len == 7 || len == 9;
    }
}
