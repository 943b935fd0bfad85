package com.lanvadex.app.data;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parser simples de M3U/M3U8 IPTV
 * Extrai: nome, URL, logo, grupo
 */
public class M3uParser {
    
    public ParseResult parseWithReport(InputStream inputStream) throws IOException {
        List<Channel> channels = new ArrayList<>();
        int invalidLinksCount = 0;
        
        // The stream is decoded with the platform default charset and is closed when parsing ends,
        // because closing the reader closes it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            String currentTitle = null;
            String currentLogo = null;
            String currentGroup = null;
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                
                // Pula linhas vazias ou comentários simples
                if (line.startsWith("#EXTINF")) {
                    // Extrai informações da linha #EXTINF
                    currentTitle = extractName(line);
                    currentLogo = extractAttribute(line, "tvg-logo");
                    currentGroup = extractAttribute(line, "group-title");
                    if (TextUtils.isEmpty(currentGroup)) {
                        currentGroup = "Outros";
                    }
                } else if (!line.startsWith("#") && !TextUtils.isEmpty(line)) {
                    // Essa linha é a URL do canal
                    if (!TextUtils.isEmpty(currentTitle) && !TextUtils.isEmpty(line)) {
                        // A link with a pending title but no http or https scheme is dropped and
                        // counted.
                        if (isHttpUrl(line)) {
                            // URL válida encontrada!
                            channels.add(new Channel(
                                currentTitle,
                                line,
                                currentLogo,
                                currentGroup
                            ));
                        } else {
                            invalidLinksCount++;
                        }
                    } else if (!TextUtils.isEmpty(line)) {
                        // Without a preceding EXTINF, an http link is ignored without being
                        // counted, and any other link counts as invalid.
                        if (!isHttpUrl(line)) {
                            invalidLinksCount++;
                        }
                    }
                    
                    // Reset para o próximo canal
                    currentTitle = null;
                    // Each link line ends the pending entry, valid or not, so the next link cannot
                    // reuse this title or logo.
                    currentLogo = null;
                    currentGroup = null;
                }
            }
        }
        
        return new ParseResult(channels, invalidLinksCount);
    }
    
    /**
     * Extrai o nome do canal após a última vírgula
     */
    private String extractName(String line) {
        int lastComma = line.lastIndexOf(",");
        if (lastComma >= 0 && lastComma < line.length() - 1) {
            return line.substring(lastComma + 1).trim();
        }
        // Since the line is trimmed, text after a comma is never blank, so every channel gets a
        // non-empty title.
        return "Canal";
    }
    
    /**
     * Extrai um atributo específico (tvg-logo, group-title)
     * Exemplo: tvg-logo="https://..." extrai a URL
     */
    private String extractAttribute(String line, String attribute) {
        String searchStr = attribute + "=\"";
        // The attribute name is found ignoring case, but the value is cut from the original line;
        // an empty value or a missing closing quote gives null.
        int start = line.toLowerCase(Locale.US).indexOf(searchStr);
        if (start >= 0) {
            start += searchStr.length();
            int end = line.indexOf("\"", start);
            if (end > start) {
                return line.substring(start, end).trim();
            }
        }
        return null;
    }
    
    private boolean isHttpUrl(String url) {
        String normalizedUrl = url.toLowerCase(Locale.US);
        return normalizedUrl.startsWith("http://") || normalizedUrl.startsWith("https://");
    }
}
