package com.sollario.reader_sdk.component.text_to_speech;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Document;

import org.jsoup.select.Elements;

/**
 * A helper class to manage to TTS data parsing
 */
public class TTSDataParser
{
    /**
     * Parses the raw html body content and returns an array of string that represents each paragraph of the body
     * @param in_rawData raw string content in html format
     * @return paragraph array of content
     */
    public static List<String> parseBodyContent(String in_rawData)
    {
        List<String> paragraphArray;
        // The input must contain "<body" and "</body>". Otherwise indexOf returns -1 and substring
        // throws, and nothing here catches that.
        in_rawData = in_rawData.substring(in_rawData.indexOf("<body"));
        // Raw newlines are removed before Html.fromHtml. This way only the breaks produced by
        // block tags split the text into paragraphs later.
        in_rawData = in_rawData.replace("\n", "");
        // Skips the rest of the opening body tag, including its attributes.
        in_rawData = in_rawData.substring(in_rawData.indexOf(">") + 1);
        in_rawData = in_rawData.substring(0, in_rawData.indexOf("</body>"));
        in_rawData = removeScripts(in_rawData);
        in_rawData = removeImages(in_rawData);
        Spanned sp = Html.fromHtml(in_rawData);
        char[] chars = new char[sp.length()];
        TextUtils.getChars(sp, 0, sp.length(), chars, 0);
        String plainText = new String(chars);
        // The greedy match removes everything from the first "{{{" to the last "}}}" on the same
        // line, because "." does not match a newline.
        plainText = plainText.replaceAll("\\{\\{\\{.*\\}\\}\\}", "");
        paragraphArray = new ArrayList<>(Arrays.asList(plainText.split("\n")));
        // Drops every empty entry, so blank lines between blocks do not become paragraphs. Lines
        // that contain only whitespace are kept.
        paragraphArray.removeAll(Arrays.asList("", null));
        plainText.replace("<[^>]*>", " ")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("<", "")
                .replace(">", "")
                .replace("\\s\\s+", "")
                .replace("\n",".");
        return paragraphArray;
    }

    /**
     * Parses the raw html body content and returns an array of string that represents each paragraph of the body
     * @param in_rawData raw string content in html format
     * @return paragraph array of content
     */
    public static ArrayList<String> parseBodyContentAsText(String in_rawData)
    {
        Document doc = Jsoup.parse(in_rawData);
        ReaderManager readerManager = ReaderManager.getInstance();
        // Whenever the article settings exist, the configured selectors replace this default.
        String textParse = ".textContainer";
        if(readerManager != null)
        {
            PSConfig config = readerManager.getConfigManager().getConfig();
            if (config != null && config.getArticles() != null && config.getArticles().getSettings() != null)
            {
                textParse = config.getArticles().getSettings().htmlDataParserSelectors;
            }
        }
        Elements textContainer = doc.select(textParse);
        // When nothing matches, the text is empty. Splitting it gives [""], which is then removed,
        // so the result is an empty list.
        String html = textContainer != null && !textContainer.html().isEmpty() ? textContainer.html():"";
        html = removeScripts(html);
        html = removeImages(html);
        Spanned sp = Html.fromHtml(html);
        char[] chars = new char[sp.length()];
        TextUtils.getChars(sp, 0, sp.length(), chars, 0);
        String plainText = new String(chars);
        plainText = plainText.replaceAll("\\{\\{\\{.*\\}\\}\\}", "");
        plainText = plainText.replaceAll("<[^>]*>"," ")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("<", "")
                .replace(">", "")
                .replace("\\s\\s+","");
        ArrayList<String> paragraphArray = new ArrayList<>(Arrays.asList(plainText.split("\n")));
        paragraphArray.removeAll(Arrays.asList("", null));
        return paragraphArray;
    }

    /**
     * Parse the TTS content from {@link PopupContentObject}
     * @param in_content popup content object which contains the data to be parsed
     * @return {@link TTSData}
     */
    public static TTSData parseTTSContent(PopupContentObject in_content)
    {
        ArrayList<String> paragraphArray = parseBodyContentAsText(in_content.getBody());
        if (paragraphArray != null)
        {
            // The key comes from the share link, so the same article always maps to the same TTS
            // key.
            return new TTSData(BufferedDiskBasedCache.getFilenameForKey(in_content.getShareLink()),
                    paragraphArray, in_content.getHeadline(),
                    in_content.getImageUrl(),0);
        }
        return null;
    }

    /**
     * Removes image tag from the given text
     * @param text string text to be removed with image
     * @return html without image tags
     */
    public static String removeImages(String text) {
        try
        {
            int textLength = text.length();
            String content = text;
            int startPos = content.indexOf("<img");
            while (startPos != -1) {
                // endPos is relative to startPos. For "a<img x>b": startPos 1, endPos 6, cutPos 8,
                // and the result is "ab".
                int endPos = content.substring(startPos).indexOf(">");
                if(endPos != -1)
                {
                    int cutPos = endPos + startPos + 1;
                    content = cutPos <= textLength ? content.substring(0, startPos) + content.substring(cutPos) : content.substring(0, startPos);
                    // The search restarts from the beginning because the content has changed.
                    startPos = content.indexOf("<img");
                }
                else
                {
                    // An unclosed image tag cannot be removed
                    break;
                }
            }
            return content;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * Removes the script from the body of the html snippet
     * @param text The raw html snippet
     * @return parsed html with scripts removed
     */
    public static String removeScripts(String text)
    {
        try
        {
            int textLength = text.length();
            String content = text;
            int startPos = content.indexOf("<script");
            while (startPos != -1) {
                String fromScript = content.substring(startPos);
                int closeTagPos = fromScript.indexOf("</script>");
                // When "</script>" is found, endPos is 8, so the cut removes the whole element,
                // including its body. With no closing tag, closeTagPos is -1, substring throws,
                // and the original text is returned.
                int endPos = fromScript.substring(closeTagPos).indexOf(">");
                if(endPos != -1)
                {
                    int cutPos = closeTagPos + startPos + endPos + 1;
                    content = cutPos <= textLength ? content.substring(0, startPos) + content.substring(cutPos) : content.substring(0, startPos);
                    startPos = content.indexOf("<script");
                }
            }
            return content;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return text;
        }
    }
}
