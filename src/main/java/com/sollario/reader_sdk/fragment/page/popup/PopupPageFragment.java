/*
 * Shows a popup article page by loading its HTML into a child PopupWebViewFragment, and adds
 * share, print, text-to-speech and text-size features around it. loadContent fetches the
 * PageGroup, then runs loadWebView on the UI thread. loadWebView rewrites the body so the read
 * button and text-size script are hooked in, builds the child fragment's arguments and listeners,
 * and places it in the container. Text size is a px string kept in shared preferences and
 * announced to other pages through a TEXT_SIZE_CHANGED action. Printing renders the body in a
 * separate off-screen WebView held in mTempWebView until the print job takes its adapter.
 */
package com.sollario.reader_sdk.fragment.page.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.component.viewholders.ErrorCardVH;
import com.sollario.reader_sdk.component.viewholders.PopupErrorCardVH;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.utilities.FileManipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public abstract class PopupPageFragment extends PageFragment {
    private static final String TAG = "PS_"+PopupPageFragment.class.getSimpleName();
    /**
     * Holds the off-screen print WebView from its creation in doWebViewPrint until
     * createWebPrintJob has run, so the view is kept while the page renders.
     */
    private WebView mTempWebView;
    /**
     * Set to true by handleTextToSpeech once a speak action has been sent, so that onPause sends a
     * stop action; nothing in this class sets it back to false.
     */
    private boolean mHasTTS = false;
    /**
     * Kept as fields rather than locals because onPageFinished in doWebViewPrint reads them later;
     * both empty means print without injecting a style.
     */
    private String jsString, cssString;

    /**
     * Found in setupViews and made visible only from onPageContentLoaded.
     */
    protected ViewGroup mWebViewContainer;
    /**
     * Replaced by a new instance on each loadWebView call; the listeners, TTS icon updates and
     * font changes all go through whichever instance is current.
     */
    protected PopupWebViewFragment mWebViewFragment;

    public PopupPageFragment(){
        super();
    }


    /**
     * Callbacks the web view fragment raises for the article's toolbar actions; loadWebView wires
     * them to a headline share, printPage and handleTextToSpeech.
     */
    public interface ArticleInteractionListener{
        void share();
        void print();
        void textToSpeech();
    }

    /**
     * Passes the web view's print adapter to the system PrintManager with default print
     * attributes; the job name is the app name followed by " Document". Any exception is logged
     * and no job is started.
     */
    @SuppressLint("NewApi")
    private void createWebPrintJob(WebView webView) {
        try {

            if(usable()){
                            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) getActivity()
                    .getSystemService(Context.PRINT_SERVICE);
            String jobName = getString(R.string.app_name) + " Document";
            PrintDocumentAdapter printAdapter;

                // The overload that takes a job name exists only from LOLLIPOP, so older devices
                // get the no-argument adapter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                printAdapter = webView.createPrintDocumentAdapter(jobName);
            } else {
                printAdapter = webView.createPrintDocumentAdapter();
            }

            // Create a print job with name and adapter instance
            printManager.print(jobName, printAdapter,
                    new PrintAttributes.Builder().build());

            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Registered under the name "Android" on the web view once it has loaded, so page scripts can
     * report a new size string such as "26px". Both methods do the same thing: save the size and
     * broadcast it. The direction only matters to the calling script.
     */
    public class TextSizeChangeInterface {

        @JavascriptInterface
        public void decreaseTextSize(String textSize) {
            updateTextSize(textSize);
        }

        @JavascriptInterface
        public void increaseTextSize(String textSize) {
            updateTextSize(textSize);
        }
     }
    /**
     * Printing waits for onPageFinished because the adapter needs the rendered page. Puzzle pages
     * first get a style element injected through JavaScript, and the job starts in that script's
     * callback. Errors are logged and nothing is printed.
     */
    private void doWebViewPrint(String html) {
        try {
                if(usable()){
            // Reset on every call so that styling from an earlier puzzle print is not applied to
            // this page.
            cssString = "";
            jsString = "";

            //Puzzle pages get extra CSS so their images fit the printed page.
            if (html.contains("Puzzles -")) {

                // This CSS is pasted into a single-quoted JavaScript literal, so it must not
                // contain single quotes, backslashes or line breaks.
                cssString = "img { max-height: 95% !important; max-width: 95% !important; display: block; margin: 0px auto; } " +
                        "@media print { .textContainer { display: none !important; } .innerContainer, .imageContainer," +
                        ".contentImages, .contentImage, html, body { height: 100%; width: 100%; overflow: hidden; position: relative;}}";

                jsString = "var style = document.createElement('style'); style.innerHTML = '{CSSSTRING}}'; document.head.appendChild(style);";

                // Replaces the placeholder in the script template with the CSS text.
                jsString = jsString.replace("{CSSSTRING}", cssString);
            }

            // Create a WebView object specifically for printing
            WebView webView = new WebView(getActivity());
            // Returning false from both overloads lets this WebView follow any navigation itself
            // instead of handing it to another app.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    super.onPageFinished(view, url);

                    // With no injection, print at once. Otherwise run the script and print only in
                    // its callback, so the style is in place before the adapter is made.
                    if (TextUtils.isEmpty(cssString) || TextUtils.isEmpty(jsString)) {
                        createWebPrintJob(view);
                        // The adapter has been handed to PrintManager, so the extra reference is
                        // dropped.
                        mTempWebView = null;
                    } else {
                        view.evaluateJavascript(jsString,
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {

                                        try
                                        {

                                            // Checked again because the callback arrives later and
                                            // the fragment may have been detached by then.
                                            if(usable()){
                                                createWebPrintJob(view);
                                                mTempWebView = null;
                                            }

                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }


                                    }
                                });
                    }

                }
            });

            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            // JavaScript must be on, both for the style injection and for the article's own
            // scripts.
            settings.setJavaScriptEnabled(true);

            // The HTML comes directly from the string; with a null base URL, relative resource
            // paths have no page location to resolve against.
            webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);

            // Keep a reference to WebView object until you pass the PrintDocumentAdapter
            // to the PrintManager
            mTempWebView = webView;
        }

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /*
     Swaps the speak-aloud button icon when text-to-speech starts or stops.
     */
    private void onTextToSpeechStatusChanged(boolean isPlaying){
        try{
            if(usable()){

                if(mWebViewFragment != null && mWebViewFragment.getWebView() != null){

                    mWebViewFragment.getWebView().post(() -> {

                        try{
                            WebView webView = mWebViewFragment.getWebView();
                            if(webView != null) {
                                String script = "(function() { ";
                                if (isPlaying) {
                                    script += "document.getElementById(\"btnSpeakAloud\").src = \"https://assets.example/managedservice/assets/icon_pause.png\";";
                                } else {
                                    script += "document.getElementById(\"btnSpeakAloud\").src = \"https://assets.example/managedservice/assets/icon_speech.png\";";
                                }

                                script += " })();";
                                webView.evaluateJavascript(script, null);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                    });
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Removes each span from "<img" up to the next ">" and searches again from the start of the
     * shortened text. For example, "a<img src=x>b" gives idx 1 and index 11, which yields "ab". An
     * "<img" with no ">" after it stops the loop and stays in the result. Any exception returns
     * the input unchanged.
     */
    private String removeImages(String content) {

        try{
            int lastIdx = content.length();
            int idx = content.indexOf("<img");
            String text =content;
            while (idx!=-1){
                String tmpStr = text.substring(idx, text.length());
                int firstidx = tmpStr.indexOf(">");
                int index = firstidx != -1 ? firstidx + idx : -1;
                if(index!=-1){
                    if((index+1)<=lastIdx){
                        text = text.substring(0,idx) + text.substring(index+1);
                    } else {
                        text = text.substring(0, idx);
                    }
                    idx = text.indexOf("<img");
                } else {
                    // Unclosed tag: nothing more can be removed
                    break;
                }
            }

            return text;
        }catch(Exception e){
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Removes each span from "<script" through the ">" ending the next "</script>". For
     * "x<script>a</script>y", idx is 1, firstidx is 9, closeIdx is 8 and index is 19, so the
     * result is "xy". A "<script" with no closing tag after it makes firstidx -1, the substring
     * throws, and the untouched input is returned.
     */
    private String removeScripts(String content){
        try
        {

            int lastIdx = content.length();
            int idx = content.indexOf("<script");
            String result = content;

            while (idx!=-1){
                String text = result.substring(idx);
                int firstidx = text.indexOf("</script>");

                // tmpStr starts with "</script>", so the ">" search below always finds one at
                // offset 8.
                String tmpStr = text.substring(firstidx, text.length());

                int closeIdx = tmpStr.indexOf(">");
                if(closeIdx!=-1){
                    int index = closeIdx + idx + firstidx + 1;
                    if(index<=lastIdx){
                        result = result.substring(0,idx) + result.substring(index);
                    } else  {
                        result = result.substring(0, idx);
                    }
                    idx = result.indexOf("<script");
                }
            }

            return result;
        }catch(Exception e){
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Shares only when native sharing is not disabled in the reader settings. The title is the
     * edition's publication name, or the page name when there is no collection; the description
     * and link come from the popup content object. For a ReaderPage with a thumbnail, the image is
     * downloaded and written as a JPEG to the external cache, then shared through a FileProvider
     * URI. Every failure after the link is known still shares without an image.
     */
    private void share(@NonNull final PageGroup pageGroup,@Nullable PageCollection collection) {

        try{
            if(mReaderManager != null && !mReaderManager.getConfigManager().getReader().getSettings().disableNativeShare &&  pageGroup != null && usable()){

                BaseReaderPage page = pageGroup.getPage();

                mReaderManager.getEndpointManager().getShareLink(pageGroup.getPage().getEditionGuid(), page.getPageNum()).toString();

                    String finalTitle = page.getName();
                    if (collection != null) {
                        // Assumes the collection is a ReaderEdition; any other type throws here,
                        // and the outer catch ends the share without sharing.
                        ReaderEdition edition = (ReaderEdition) collection;
                        if (edition != null) {
                            finalTitle = edition.getPublicationName();
                        }
                    }
                    SimpleContent pageContent = page.getPageContent();
                    if (pageContent != null) {

                        PopupContentObject contentObject = ((PopupContentObject) pageContent);
                        String finalPageLink = contentObject.getShareLink();
                        String finalDescription = contentObject.getHeadline();

                        String imageName = "";
                        // For example, page id "p12" gives the cache file "p12.jpeg". Pages with
                        // no id all write to "image.jpeg".
                        if (page.getPageId() != null) {
                            imageName = page.getPageId();
                        } else {
                            imageName = "image";
                        }
                        if (page instanceof ReaderPage) {
                            String imageUrl = ((ReaderPage) page).getThumbnailUrl();
                            if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
                                String finalFileName = imageName;
                                // The anonymous listener can only capture effectively final
                                // locals. finalTitle is reassigned above, so it is copied first.
                                String finalTitle1 = finalTitle;
                                IContentManager.IContentListener contentsListener = new IContentManager.IContentListener<ByteContent>() {
                                    @Override
                                    public void deliverContent(ByteContent content) {

                                        try {

                                            Uri stream = null;

                                            if(content != null){
                                                if(content.getContent() != null){
                                                    // decodeByteArray yields null for bytes it cannot
                                                    // decode; no file is written then, and the share
                                                    // goes ahead with a null stream.
                                                    Bitmap image = BitmapFactory.decodeByteArray(content.getContent(), 0, content.getContent().length);
                                                    File shareFile = new File(getActivity().getExternalCacheDir() + "/" + finalFileName + ".jpeg");
                                                    if (image != null) {
                                                        try {
                                                            FileOutputStream out = new FileOutputStream(shareFile.toString());
                                                            boolean written = image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                                            out.close();

                                                            // Only a file just written whole is shared
                                                            // (a write error ends inside compress, which
                                                            // answers false).
                                                            // The authority is the package name plus
                                                            // ".shareProvider". It must match a FileProvider
                                                            // declared with that authority, or getUriForFile
                                                            // throws and the catch shares without an image.
                                                            if (written) {
                                                                stream = FileProvider.getUriForFile(
                                                                        getActivity(),
                                                                        getActivity().getApplicationContext().getPackageName() + ".shareProvider",
                                                                        shareFile);
                                                            }
                                                        } catch (FileNotFoundException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }

                                                // stream is still null here if decoding, writing or
                                                // the URI lookup failed, so the share goes without
                                                // an image.
                                                mReaderManager.getSharingManager().share(getActivity(), finalTitle1, finalDescription, finalPageLink, stream);
                                            }else {
                                                mReaderManager.getSharingManager().share(getActivity(), finalTitle1, finalDescription, finalPageLink, null);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            mReaderManager.getSharingManager().share(getActivity(), finalTitle1, finalDescription, finalPageLink, null);
                                        }


                                    }

                                    @Override
                                    public void failed(ContentException exception) {
                                        // A failed download still shares the text and link, with
                                        // no image.
                                        Log.e(TAG, "failed content");
                                        mReaderManager.getSharingManager().share(getActivity(), finalTitle1, finalDescription, finalPageLink, null);
                                    }
                                };

                                mReaderManager.getImageManager().downloadImage(getContext(), imageUrl, contentsListener);


                            } else {
                                mReaderManager.getSharingManager().share(getActivity(), finalTitle, finalDescription, finalPageLink, null);
                            }
                        } else {
                        mReaderManager.getSharingManager().share(getActivity(), finalTitle, finalDescription, finalPageLink, null);
                        }
                    }
                }

        }catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * The value is a CSS pixel string that is returned as stored, without checks. Any exception
     * also falls through to the "26px" default.
     */
    public String getArticleTextSizePreference(){

        try{

            if(usable()){

                // "26px" is returned when the key is missing and also when the fragment is not
                // usable.
                SharedPreferences userPrefs = getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                return userPrefs.getString("article_text_size_key", "26px");
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return "26px"; //Default
    }

    /**
     * Saves the size under the same key that getArticleTextSizePreference reads. commit writes
     * synchronously on the calling thread, and its boolean result is ignored.
     */
    public void saveArticleTextSizePreference(String pxString){
        try{
            if(usable()){
                SharedPreferences.Editor  editor = getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit();
                editor.putString("article_text_size_key", pxString);
                editor.commit();
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }
    @Override
    public int getLayout() {
        return R.layout.pspopup_page_fragment;
    }

    /**
     * Popup pages use their own error card layout for the retry and dismiss actions.
     */
    @Override
    protected ErrorCardVH createErrorCardVH(@NonNull ViewGroup parent, @Nullable View.OnClickListener  retryClickListener, @Nullable View.OnClickListener  dismissClickListener) {
        return new PopupErrorCardVH(parent,retryClickListener, dismissClickListener);
    }

    /**
     * The content's URL is used as the endpoint as it is.
     */
    @Override
    public String getContentEndpoint(@NonNull BaseContent content) {
        return content.getUrl();
    }

    /**
     * Identifies the page by the edition GUID of its current page, or null while mContent is
     * unset.
     */
    @Override
    public String getUniqueId() {
        String editionGuid = null;

        if(mContent != null){
            editionGuid = mContent.getPage().getEditionGuid();
        }


        return editionGuid;
    }

    /**
     * Returns the content object only if the fragment is usable, the page is a PopupPage and its
     * content is a PopupContentObject. It returns null in every other case, including an exception
     * such as a missing mContent.
     */
    public PopupContentObject getPopupContentObject(){
        try{

            BaseReaderPage page = mContent.getPage();
            if(usable() && page instanceof PopupPage){
                SimpleContent content = ((PopupPage) page).getPageContent();

            if(content instanceof PopupContentObject){
                PopupContentObject contentObject = (PopupContentObject) content;

                if(contentObject != null){
                    return  contentObject;
                }
            }

            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;

    }

    @Override
    public void setupViews(View view) {
        super.setupViews(view);

        // Container for the child web view fragment; stays hidden until onPageContentLoaded.
        mWebViewContainer = view.findViewById(R.id.webViewContainer);
    }

    /**
     * Needs a body that contains "<body" and "</body>"; otherwise a substring call gets -1,
     * throws, and nothing is spoken. Example: "<html><body class=a>\nHi</body></html>" becomes
     * "<body class=a>...", then loses the newline, is cut after the tag's ">", and ends as "Hi".
     * Scripts are removed before images, so image tags inside scripts go with the script.
     */
    protected void handleTextToSpeech(PopupContentObject contentObject){
        try{

            if(usable() && contentObject != null && !TextUtils.isEmpty(contentObject.getBody())){
                String body = contentObject.getBody();

                body = body.substring(body.indexOf("<body"));
                // Source newlines are dropped here, so the later newline-to-period step only
                // affects line breaks that Html.fromHtml produces from block markup.
                body=body.replace("\n", "");
                body = body.substring(body.indexOf(">")+1);
                body = body.substring(0,body.indexOf("</body>"));
                    body= removeImages(removeScripts(body));

                // fromHtml drops tags and decodes entities; the replacements below clean up any
                // markup or entity text still left.
                Spanned span = Html.fromHtml(body);
                String textOnly;
                    char[] chars = new char[span.length()];
                    // Copies the characters into a plain String, leaving the spans behind.
                    TextUtils.getChars(span, 0, span.length(), chars, 0 );
                    textOnly= new String(chars);
                    textOnly = textOnly.replaceAll("<[^>]*>", " ");
                    textOnly = textOnly.replace("&nbsp;", " ");
                    textOnly = textOnly.replace("&amp;", "&");
                    textOnly = textOnly.replace("<","");
                    textOnly = textOnly.replace(">", "");
                    textOnly = textOnly.replace("\\s\\s+", "");
                    // Line breaks from paragraphs become periods between the spoken sections.
                    textOnly = textOnly.replace("\n", ".");
                    mHasTTS = true;
                    Action action = new Action();
                    action.setName(Action.ActionName.TTS_SPEAK);
                    action.addParam(Action.ActionParam.TTS_SPEECH, textOnly);
                    // The popup id lets handleAction match later TTS_ICONCHANGE actions to this
                    // page, and onPause uses it to stop speech.
                    action.addParam(Action.ActionParam.POPUP_ID, mContent.getId());
                    mReaderManager.getActionManager().notify(action);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only forwards to the current web view fragment; does nothing before loadWebView has created
     * one.
     */
    public void adjustFontTextSize()
    {
        try
        {
            if(usable())
            {
                if (mWebViewFragment != null)
                {
                    mWebViewFragment.adjustFontSize();
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Popup pages render from the HTML in their content object through loadContent, so this
     * file-based hook does nothing.
     */
    @Override
    public void loadPageContent(@Nullable File file) {

    }

    /**
     * Requests the PageGroup through the base class. Delivery goes to loadWebView on the UI
     * thread, because that method commits a fragment transaction. Failures, thrown or reported, go
     * to onPageLoadFailed.
     */
    @Override
    public void loadContent() {

        try{

            IContentManager.IContentListener contentsListener = new IContentManager.IContentListener<PageGroup>() {
                @Override
                public void deliverContent(PageGroup content) {

                    PSThreadManager.getInstance().submitOnUiThread(() -> loadWebView(content));
                }

                @Override
                public void failed(ContentException exception) {
                    onPageLoadFailed(exception);
                }

            };

            loadContent(contentsListener);
        }catch(Exception e){
            onPageLoadFailed(e);
        }


    }

    /**
     * Injects only when the HTML ends exactly with "</body></html>"; this check is case-sensitive
     * and fails on trailing whitespace. The asset script gets the stored size in place of
     * [[FONTSIZE]] and is wrapped in a script element. On any error the original html is returned,
     * because html is only reassigned after the insert succeeds.
     */
    protected String injectTextSizeCallbacks(String html){
        try{
            if(TextUtils.isEmpty(html) || !usable()){
                return html;
            }

            if(html.endsWith("</body></html>")){

                String script = FileManipUtils.loadAssetTextAsString(getContext(), "article-text-size-injct.js");
                // Escaped so that a stored value cannot end the script's string literal or the
                // surrounding script element.
                script = script.replace("[[FONTSIZE]]", escapeJsString(getArticleTextSizePreference()));

                //Subtracting length of closing tags ("</body></html>")
                int injectPos = html.length() - 14 ;
                StringBuilder builder = new StringBuilder(html);
                builder.insert(injectPos, "<script>"+script+"</script>");
                html = builder.toString();

            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return html;
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                String hex = Integer.toHexString(c);
                sb.append("\\u").append("0000".substring(hex.length())).append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Must run on the UI thread, because it commits a fragment transaction. Pages that are not
     * PopupPage, or whose content is not a PopupContentObject, fail with INVALID_ARTICLES. The
     * content object's body is changed in place before it is passed to the child fragment.
     */
    protected void loadWebView(@NonNull PageGroup content){
        try{
            if(usable()){

                BaseReaderPage page = content.getPage();
                if(page instanceof PopupPage){
                    SimpleContent simpleContent =  ((PopupPage)page).getPageContent();

                    if(simpleContent instanceof PopupContentObject){
                        final PopupContentObject contentObject = ((PopupContentObject) simpleContent);

                        //Inject TTS Call
                        if(contentObject.getBody().contains("onclick=\"read()\"")){
                            // The page's read() handler is swapped for a navigation to a
                            // custom-scheme URL, so the click leaves the page's scripts and
                            // reaches the web view fragment.
                            contentObject.setBody(contentObject.getBody().replace("onclick=\"read()\"", "onclick=\"window.location = 'infinity://TEXTTOSPEECH'\""));
                        }

                        //Inject JS Utility
                        contentObject.setBody(injectTextSizeCallbacks(contentObject.getBody()));
                        mWebViewFragment = new PopupWebViewFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("popupContent", content.getId());
                        bundle.putString("popupContentDir", content.getContentDir());

                        String url = content.getUrl();
                        bundle.putString("url", url);
                        bundle.putString("htmlContent", contentObject.getBody());
                        bundle.putBoolean("disableRedirectPrompt", true);
                        // Replaces the popupContent and popupContentDir values put in above with
                        // those of mContent; a Bundle keeps only the last value for each key.
                        bundle.putString("popupContent", mContent.getId());
                        bundle.putString("popupContentDir", mContent.getContentDir());

                        mWebViewFragment.setArguments(bundle);
                        // Once the web view has loaded, the text-size bridge is attached under the
                        // name "Android". A load failure only hides the progress bar.
                        mWebViewFragment.setWebViewLoadListener(new LoadingCallback() {
                            @Override
                            public void loaded(boolean removed) {
                                mWebViewFragment.getWebView().addJavascriptInterface(new TextSizeChangeInterface(), "Android" );
                            }

                            @Override
                            public void failed(ContentException exception) {
                                hideProgressBar();
                            }
                        });
                        // Success and failure both count as loaded, so the progress bar always
                        // hides and the container becomes visible either way.
                        mWebViewFragment.setWebViewContentLoadListener(new LoadingCallback() {
                            @Override
                            public void loaded(boolean removed) {
                                hideProgressBar();
                                onPageContentLoaded(content);
                            }

                            @Override
                            public void failed(ContentException exception) {
                                hideProgressBar();
                                onPageContentLoaded(content);
                            }
                        });
                        mWebViewFragment.setArticleInteractionListener(new ArticleInteractionListener() {
                            @Override
                            public void share() {
                                if(usable() && contentObject != null){
                                    // This toolbar share uses the headline as both title and
                                    // description and sends no image, unlike the share used by
                                    // sharePage.
                                    mReaderManager.getSharingManager().share(PopupPageFragment.this.getActivity(), contentObject.getHeadline(), contentObject.getHeadline(), contentObject.getShareLink());
                                }
                            }

                            @Override
                            public void print() {
                                printPage(contentObject);
                            }

                            @Override
                            public void textToSpeech() {
                                handleTextToSpeech(contentObject);
                            }
                        });

                        // A child fragment manager ties the web view fragment to this fragment's
                        // lifecycle, and replace removes any earlier instance from the container.
                        FragmentManager fragmentManager =getChildFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(R.id.webViewContainer, mWebViewFragment);
                        ft.commit();

                    } else {
                        onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                    }
                } else {
                    onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                }

            }
        }catch(Exception e){
            onPageLoadFailed(e);
        }
    }

    @Override
    public void onPageContentLoaded(IContent content) {
        super.onPageContentLoaded(content);

        // Posted to the UI thread because the base callback may be reached from a loading thread.
        PSThreadManager.getInstance().submitOnUiThread(() -> mWebViewContainer.setVisibility(View.VISIBLE));

    }

    @Override
    public void onPause() {
        try{

            // Stops any speech this page started, tagged with its popup id, before the base pause
            // handling runs.
            if(mHasTTS){
                Action action = new Action();
                action.setName(Action.ActionName.TTS_STOP);
                action.addParam(Action.ActionParam.TTS_BOOLEAN, false);
                action.addParam(Action.ActionParam.POPUP_ID, mContent.getId());

                mReaderManager.getActionManager().notify(action);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public String getPageType() {
        return "popup";
    }

    /**
     * Saves the size, then broadcasts TEXT_SIZE_CHANGED with this page's id as PAGE_GUID.
     * handleAction skips its own id, so only other pages reapply the size. Force notify makes sure
     * the action is delivered.
     */
    public void updateTextSize(String textSize){

        saveArticleTextSizePreference(textSize);
        //Notify Fragments
        Action action = new Action(Action.ActionName.TEXT_SIZE_CHANGED, TAG, Action.ActionParam.PAGE_GUID, mContent.getId());
        action.setForceNotify(true);
        mReaderManager.getActionManager().notify(action);

    }

    /**
     * Loads the parent edition first so share can use its publication name as the title. A lookup
     * failure is reported as a page load failure.
     */
    @Override
    public void sharePage(PageGroup content) {

        Log.e("Kim", content.getDisplayName());
        try{
            IContentManager.IContentListener collectionIContentListener = new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void deliverContent(PageCollection editionContent) {
                    share(content, editionContent);
                }

                @Override
                public void failed(ContentException exception) {
                    onPageLoadFailed(exception);
                }

            };
            mReaderManager.getContentManager().getEdition(content.getParentId(), (String) null, collectionIContentListener);
        }catch(Exception e){
            onPageLoadFailed(e);
        }


    }
    /**
     * Prints only popup content; other content types are ignored.
     */
    @Override
    public void printPage(SimpleContent<?> content) {

        try{

            if(usable() && content instanceof PopupContentObject){
                PopupContentObject contentObject = ((PopupContentObject)content);
                doWebViewPrint(contentObject.getBody());
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * TEXT_SIZE_CHANGED from another page applies the stored size in this web view. TTS_ICONCHANGE
     * for this popup id updates the speak button. Both cases return true. A null action, any other
     * action or an exception falls through to the base class.
     */
    @Override
    public boolean handleAction(Action action){

        if(action != null){
            try{
                Action.ActionName name = action.getName();
                HashMap<Action.ActionParam, Object> map = action.getParams();

                switch(name){

                    case TEXT_SIZE_CHANGED: {

                        if (map != null) {
                            Object senderGuid = map.get(Action.ActionParam.PAGE_GUID);
                            if (senderGuid instanceof String)
                            {
                                String senderPageGuid = (String) senderGuid;
                                // The sending page already shows the new size, so only other pages
                                // apply it.
                                if (!senderPageGuid.equals(mContent.getId()))
                                {
                                    if (mWebViewFragment != null && mWebViewFragment.getWebView() != null)
                                    {
                                        mWebViewFragment.getWebView().post(() -> {
                                            WebView webView = mWebViewFragment.getWebView();
                                            if (webView != null)
                                            {
                                                // The action carries only the sender's id, so the
                                                // size is read from preferences, where
                                                // updateTextSize saved it before broadcasting.
                                                String textSize = getArticleTextSizePreference();
                                                webView.evaluateJavascript("setFontSizeTo(\"" + escapeJsString(textSize) + "\")", null);
                                            }
                                        });
                                    }
                                }
                            }
                     }

                        Log.d(TAG,"Action: " + name);

                        return true;
                    }
                    case TTS_ICONCHANGE:
                        if(map != null){
                            Object id = map.get(Action.ActionParam.POPUP_ID);

                            if(id instanceof String){
                                String popupID = (String)id;
                                if(mContent != null && mContent.getId().equals(popupID)){
                                    // A missing TTS_BOOLEAN unboxes null and throws; the catch
                                    // then hands the action to the base class.
                                    Boolean isTTSPlaying = (Boolean)map.get(Action.ActionParam.TTS_BOOLEAN);
                                    onTextToSpeechStatusChanged(isTTSPlaying);
                                }

                            }

                        }

                    return true;
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
        return super.handleAction(action);
    }

}
