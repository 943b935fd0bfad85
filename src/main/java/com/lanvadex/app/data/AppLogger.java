/*
 * Keeps a rolling in-memory log of up to 500 formatted lines and mirrors each entry to Logcat,
 * with helpers for HTTP requests and responses. Every entry point funnels into the synchronized
 * log method. That method stamps the time, writes to Logcat, appends to the shared list and trims
 * the oldest lines. save and load move the whole buffer to and from one SharedPreferences string,
 * one line per entry.
 */
package com.lanvadex.app.data;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Logger da app em memoria, com persistencia em SharedPreferences
 */
public class AppLogger {
    
    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized log
     * method, which serialises access.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    private static final List<String> memoryLogs = new ArrayList<>();
    private static final int MAX_LOGS = 500;
    private static final String PREFS_NAME = "app_logs";
    private static final String KEY_LOGS = "logs";
    private static final String TAG = "AppLogger";
    
    public enum Level {
        DEBUG("D"),
        INFO("I"),
        WARN("W"),
        ERROR("E");
        
        final String prefix;
        Level(String prefix) { this.prefix = prefix; }
    }
    
    public static void d(String tag, String message) {
        log(Level.DEBUG, tag, message);
    }
    
    public static void i(String tag, String message) {
        log(Level.INFO, tag, message);
    }
    
    public static void w(String tag, String message) {
        log(Level.WARN, tag, message);
    }
    
    public static void e(String tag, String message) {
        log(Level.ERROR, tag, message);
    }
    
    public static void e(String tag, String message, Throwable throwable) {
        if (throwable != null) {
            // Adds the exception's simple class name and message, plus only the message of its
            // cause, e.g. "falhou | Exception: IOException: timeout | Cause: reset"; no stack
            // trace is kept.
            message += " | Exception: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
            if (throwable.getCause() != null) {
                message += " | Cause: " + throwable.getCause().getMessage();
            }
        }
        log(Level.ERROR, tag, message);
    }
    
    public static void logRequest(String method, String url, String headers, String body) {
        String message = "REQUEST " + method + " " + url;
        if (headers != null && !headers.isEmpty()) {
            message += "\nHeaders: " + headers;
        }
        if (body != null && !body.isEmpty()) {
            message += "\nBody: " + body;
        }
        log(Level.INFO, "HTTP", message);
    }
    
    public static void logResponse(int code, String url, String body) {
        String message = "RESPONSE " + code + " " + url;
        if (body != null && !body.isEmpty()) {
            // Bodies over 500 characters keep their first 500 plus "...", so a 1200-character body
            // is logged as 503 characters.
            if (body.length() > 500) {
                body = body.substring(0, 500) + "...";
            }
            message += "\nBody: " + body;
        }
        // Any status of 400 or higher is logged as an error, so both 404 and 500 get the E prefix.
        Level level = code >= 400 ? Level.ERROR : Level.INFO;
        log(level, "HTTP", message);
    }
    
    private static synchronized void log(Level level, String tag, String message) {
        String timestamp = dateFormat.format(new Date());
        // Line format is time, level letter and tag, e.g. "14:03:22.118 [W/HTTP] message".
        String logLine = timestamp + " [" + level.prefix + "/" + tag + "] " + message;
        
        // Logar no LogCat também
        switch (level) {
            case DEBUG: Log.d(tag, message); break;
            case INFO: Log.i(tag, message); break;
            case WARN: Log.w(tag, message); break;
            case ERROR: Log.e(tag, message); break;
        }
        
        // Guardar em memória
        memoryLogs.add(logLine);
        
        // Limitar tamanho
        while (memoryLogs.size() > MAX_LOGS) {
            // Removes from the head, so after each log call the 500 newest lines remain.
            memoryLogs.remove(0);
        }
    }
    
    public static synchronized List<String> getLogs() {
        // Returns a copy, so callers can iterate without holding the lock while logging goes on.
        return new ArrayList<>(memoryLogs);
    }
    
    public static synchronized String getLogsAsText() {
        StringBuilder sb = new StringBuilder();
        for (String log : memoryLogs) {
            sb.append(log).append("\n");
        }
        return sb.toString();
    }
    
    public static synchronized void clear() {
        memoryLogs.clear();
        // The buffer is emptied first, so the "Logs limpos" entry becomes its only line.
        i(TAG, "Logs limpos");
    }
    
    /**
     * Salva logs em SharedPreferences para persistência
     */
    public static synchronized void save(Context context) {
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Stores the buffer as one newline-joined string, and apply writes it asynchronously;
            // the "Logs salvos" entry is added after the snapshot is taken.
            prefs.edit().putString(KEY_LOGS, getLogsAsText()).apply();
            d(TAG, "Logs salvos");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao salvar logs", e);
        }
    }
    
    /**
     * Carrega logs de SharedPreferences
     */
    public static synchronized void load(Context context) {
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String saved = prefs.getString(KEY_LOGS, "");
            if (!saved.isEmpty()) {
                // Splits the saved text back into lines, skips empty ones and appends them after
                // whatever is already in memory.
                String[] lines = saved.split("\n");
                for (String line : lines) {
                    if (!line.isEmpty()) {
                        memoryLogs.add(line);
                    }
                }
            }
            i(TAG, "Logs carregados: " + memoryLogs.size() + " linhas");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao carregar logs", e);
        }
    }
    
    public static synchronized int getCount() {
        return memoryLogs.size();
    }
}
