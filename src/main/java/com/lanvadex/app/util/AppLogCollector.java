/*
 * Keeps a rolling app log that the whole process shares through the single instance from get().
 * Each log call timestamps a line, keeps it in a bounded in-memory list, echoes it to logcat and,
 * once init has set the file, appends it to a file in the app's files directory. The file is
 * trimmed by age at most every six hours, with a forced pass at init, and is emptied once it
 * passes the size cap. Reading prefers the file and falls back to the in-memory list.
 */
package com.lanvadex.app.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Coletor de logs do app, mantidos em memória e em arquivo.
 * Cada mensagem também é repassada ao logcat; linhas mais antigas que o período de retenção são descartadas do arquivo.
 */
public final class AppLogCollector {
    private static final String TAG = "AppLogCollector";
    private static final int MAX_LINES = 2000;
    private static final int RETENTION_DAYS = 20;
    /**
     * 1024 * 1024 = 1,048,576 bytes, checked before each append; a larger file is emptied and
     * restarts with the new line.
     */
    private static final long MAX_FILE_BYTES = 1024 * 1024; // 1MB
    /**
     * 23 characters, the width of the timestamp that starts every logged line; pruning parses
     * exactly this prefix.
     */
    private static final int PREFIX_TIMESTAMP_LENGTH = "yyyy-MM-dd HH:mm:ss.SSS".length();
    /**
     * 6 hours = 21,600,000 ms between prunes that are not forced.
     */
    private static final long PRUNE_INTERVAL_MS = TimeUnit.HOURS.toMillis(6);

    private static final AppLogCollector INSTANCE = new AppLogCollector();

    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private volatile File logFile;
    /**
     * Starts at 0, so the first check runs a prune at once, since now minus 0 exceeds the
     * interval.
     */
    private volatile long lastPruneMs = 0L;

    private AppLogCollector() {
    }

    /**
     * File logging starts only after this runs; a null context leaves the collector with memory
     * and logcat only.
     */
    public void init(Context context) {
        if (context == null) return;
        try {
            logFile = new File(context.getFilesDir(), "agora_ja_app_logs.txt");
            if (!logFile.exists() && !logFile.createNewFile()) {
                Log.w(TAG, "Nao foi possivel criar arquivo de log");
            }
            pruneOldLogsIfNeeded(true);
        } catch (Exception e) {
            Log.e(TAG, "Falha ao inicializar arquivo de log", e);
        }
    }

    public void log(String level, String tag, String msg) {
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe and
        // log may run on any thread.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        String line = time + " " + level + " " + tag + ": " + msg;
        // The add and the trim run under one lock, so concurrent callers cannot push the list past
        // the bound.
        synchronized (lines) {
            lines.add(line);
            while (lines.size() > MAX_LINES) {
                lines.remove(0);
            }
        }
        appendToFile(line);
        // Any level other than "E" or "W" goes to logcat at debug level.
        if ("E".equals(level)) {
            android.util.Log.e(tag, msg);
        } else if ("W".equals(level)) {
            android.util.Log.w(tag, msg);
        } else {
            android.util.Log.d(tag, msg);
        }
    }

    public void e(String tag, String msg) {
        log("E", tag, msg);
    }

    public void e(String tag, String msg, Throwable tr) {
        // The stack trace follows a newline, so the file stores it as extra lines with no
        // timestamp of their own.
        String full = msg + (tr != null ? "\n" + android.util.Log.getStackTraceString(tr) : "");
        log("E", tag, full);
    }

    public void w(String tag, String msg) {
        log("W", tag, msg);
    }

    public void d(String tag, String msg) {
        log("D", tag, msg);
    }

    /**
     * The file wins when it has text, since it spans earlier runs; the memory list is used when
     * the file is missing, empty or unreadable.
     */
    public String getLogText() {
        String fileText = readFromFile();
        if (!fileText.isEmpty()) return fileText;
        synchronized (lines) {
            if (lines.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
    }

    public void clear() {
        synchronized (lines) {
            lines.clear();
        }
        clearFile();
    }

    public int getLineCount() {
        synchronized (lines) {
            return lines.size();
        }
    }

    // Synchronized, as pruning is: a line logged while another thread rewrites the file is not lost.
    private synchronized void appendToFile(String line) {
        File file = logFile;
        if (file == null) return;
        try {
            pruneOldLogsIfNeeded(false);
            // Pruning runs first, so age trimming gets the first chance to shrink the file before
            // the size cap empties it.
            if (file.exists() && file.length() > MAX_FILE_BYTES) {
                FileWriter clear = new FileWriter(file, false);
                clear.write("");
                clear.close();
            }
            FileWriter fw = new FileWriter(file, true);
            fw.write(line);
            fw.write("\n");
            fw.close();
        } catch (Exception e) {
            Log.e(TAG, "Falha ao gravar log em arquivo", e);
        }
    }

    private String readFromFile() {
        File file = logFile;
        if (file == null || !file.exists()) return "";
        // Reading can also trigger the periodic prune, so returned text excludes expired lines.
        pruneOldLogsIfNeeded(false);
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
        } catch (Exception e) {
            Log.e(TAG, "Falha ao ler logs do arquivo", e);
            return "";
        }
        return sb.toString();
    }

    private void clearFile() {
        File file = logFile;
        if (file == null) return;
        try {
            FileWriter fw = new FileWriter(file, false);
            fw.write("");
            fw.close();
        } catch (Exception e) {
            Log.e(TAG, "Falha ao limpar arquivo de log", e);
        }
    }

    /**
     * appendToFile calls this while already holding the same monitor, which is allowed because
     * Java locks are reentrant. lastPruneMs is set in the finally block, so after a failed read or
     * write the next attempt waits a full interval instead of retrying on every call.
     */
    private synchronized void pruneOldLogsIfNeeded(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && (now - lastPruneMs) < PRUNE_INTERVAL_MS) {
            return;
        }
        File file = logFile;
        if (file == null || !file.exists()) {
            lastPruneMs = now;
            return;
        }
        // 20 days = 1,728,000,000 ms before now; a line stamped 21 days ago falls below this and
        // is dropped.
        long cutoffMs = now - TimeUnit.DAYS.toMillis(RETENTION_DAYS);
        List<String> kept = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                if (shouldKeepLine(line, cutoffMs)) {
                    kept.add(line);
                }
            }
            br.close();
            FileWriter fw = new FileWriter(file, false);
            for (String l : kept) {
                fw.write(l);
                fw.write("\n");
            }
            fw.close();
        } catch (Exception e) {
            Log.e(TAG, "Falha ao aplicar retenção de logs", e);
        } finally {
            lastPruneMs = now;
        }
    }

    /**
     * Keeps any line whose age cannot be read: a null line, a line under 23 characters, or a
     * prefix that fails to parse, such as a stack trace line.
     */
    private boolean shouldKeepLine(String line, long cutoffMs) {
        if (line == null || line.length() < PREFIX_TIMESTAMP_LENGTH) {
            return true;
        }
        try {
            String prefix = line.substring(0, PREFIX_TIMESTAMP_LENGTH);
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).parse(prefix);
            if (parsed == null) {
                return true;
            }
            return parsed.getTime() >= cutoffMs;
        } catch (Exception ignored) {
            return true;
        }
    }

    public static AppLogCollector get() {
        return INSTANCE;
    }
}
