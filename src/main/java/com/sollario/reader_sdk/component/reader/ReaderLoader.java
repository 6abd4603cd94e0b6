/*
 * Loads a reader for an edition from a feed URL, a JSON string or object, an edition id, a ready
 * page collection or a list of page ids, and shows it either as a fragment in the current activity
 * or in a newly started activity. The string-based entry points funnel down one chain: loadUrl
 * fetches a feed, loadJsonString parses its body, loadJson turns the JSON into a ReaderEdition,
 * loadEdition checks the edition guid and loadCompleteEdition picks the display route. That route
 * reuses a reader already held by an IReaderContainer activity, installs a new fragment through a
 * FragmentTransaction, or starts options.activityClass with the options in intent extras. State is
 * shared through the ReaderManager singleton taken at construction, which supplies the content,
 * parser, courier and class managers and remembers the parent activity. Failures reach the
 * ReaderLoadListener as ContentExceptions on some paths and are only printed on others.
 */
package com.sollario.reader_sdk.component.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.IReaderContainer;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.parser.content.ReaderEditionParser;
import com.sollario.reader_sdk.fragment.reader.IReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReaderLoader implements IReaderLoader {
    /**
     * Used both as the log tag and as the detail text given to every ContentException built in
     * this class.
     */
    private static final String TAG = "PS_" + ReaderLoader.class.getSimpleName();
    private ReaderManager mReaderManager;

    public ReaderLoader() {
        try {
            // If getInstance throws, the exception is only printed and the field stays null, so
            // any later method that reaches through it throws NullPointerException.
            mReaderManager = ReaderManager.getInstance();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void loadUrl(Context context, String urlToLoad, ReaderLoadListener loadListener) {
        // Each single-argument convenience overload here builds a fresh default ContentOptions and
        // delegates, so defaults are never shared between calls.
        loadUrl(context, urlToLoad, new ContentOptions(), loadListener);
    }

    @Override
    public void loadUrl(final Context context, String urlToLoad, final ContentOptions options, final ReaderLoadListener loadListener) {
        // On success the feed body is handed to the JSON-string path with the same options and
        // listener; on failure the content manager's exception is forwarded unchanged, and only
        // when a listener exists.
        IContentManager.IContentListener contentListener = new IContentManager.IContentListener<Feed>() {
            @Override
            public void deliverContent(Feed content) {
                loadJsonString(context, content.getContent(), options, loadListener);
            }

            @Override
            public void failed(ContentException e) {
                if (loadListener != null) {
                    loadListener.failed(e);
                }
            }
        };

        //Load it up
        mReaderManager.getContentManager().getFeed(urlToLoad, contentListener);
    }

    @Override
    public IReader<? extends PageCollection> getReaderFragment(PageCollection pageCollection, ReaderLoadListener loadListener) {
        return getReaderFragment(pageCollection, new ContentOptions(), loadListener);
    }

    @Override
    public IReader<? extends PageCollection> getReaderFragment(PageCollection pageCollection, ContentOptions options, ReaderLoadListener loadListener) {
        // Stays null when options is null, fragmentClass is missing or instantiation fails, and
        // the caller still receives that null.
        IReader readerFragment = null;

        // With null options the method returns null without telling the listener.
        if (options != null) {
            if (options.fragmentClass != null) {
                try {
                    // newInstance needs an accessible no-argument constructor; a class that is not
                    // an IReader raises ClassCastException, which is not caught here and in
                    // loadCompleteEdition becomes an UNKNOWN failure.
                    readerFragment = (IReader) options.fragmentClass.newInstance();

                    // A null collection still returns the new fragment, but without options, page
                    // type or pages set, and reports INVALID_PAGES.
                    if (pageCollection != null) {
                        readerFragment.setContentOptions(options);
                        readerFragment.setPageType(options.pageType);
                        readerFragment.setPageCollection(pageCollection);
                    } else {
                        // The listener is used without a null check in this method, so a null
                        // listener on any failure branch throws NullPointerException.
                        loadListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                    }
                } catch (IllegalAccessException | InstantiationException e) {
                    e.printStackTrace();
                    loadListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            } else {
                loadListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
            }
        }

        return readerFragment;
    }

    /**
     * Instantiates the named class and, if it is a Fragment, attaches the given arguments.
     *
     * @param className - the fully qualified class name to load.
     * @param bundle    - bundle of arguments (can be null).
     */
    protected Fragment loadByReflection(String className, Bundle bundle) {
        try {
            // Any failure, including a class that is not a Fragment, ends in a null return with at
            // most a printed stack trace; the bundle may be null and is set as is.
            Class loadedClass = Class.forName(className);
            Object baseFragment = loadedClass.newInstance();

            if (baseFragment instanceof Fragment) {
                Fragment fragment = (Fragment) baseFragment;
                fragment.setArguments(bundle);
                return fragment;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void loadCompleteEdition(Context context, AppCompatActivity appCompatActivity, FragmentManager fragmentManager, PageCollection pages, ContentOptions options, ReaderLoadListener loadListener) {
        // Any exception thrown on the routes below is reported as UNKNOWN through the catch at the
        // end.
        try {
            if (options != null) {
                if (appCompatActivity != null) {
                    // Three routes: a container activity reuses or installs its reader, any other
                    // activity gets the fragment swapped into its layout, and a null activity
                    // causes options.activityClass to be started.
                    if (appCompatActivity instanceof IReaderContainer) {
                        IReaderContainer readerContainer = (IReaderContainer) appCompatActivity;

                        //Load fragment into the view group
                        IReader<? extends PageCollection> readerFragment = readerContainer.getReader();

                        // A reader already held by the container is reused rather than replaced.
                        if (readerFragment != null) {
                            if (pages != null) {
                                // Same collection id means only navigation is needed; a different
                                // or missing collection reloads the reader in place with loading
                                // blocked first.
                                if (readerFragment.getPageCollection() != null && readerFragment.getPageCollection().getId().equals(pages.getId())) {
                                    // If the current page is not a BaseReaderPage, its position
                                    // cannot be compared, so the whole collection is pushed again.
                                    if (readerFragment.getCurrentPage() instanceof BaseReaderPage) {
                                        BaseReaderPage currentPage = (BaseReaderPage) readerFragment.getCurrentPage();

                                        // pageNum takes precedence when it is 0 or more; for
                                        // example pageNum 3 with current page 5 calls goToPage(3),
                                        // while pageNum 3 on page 3 does nothing. With pageNum -1
                                        // the target is resolved from options.pageId through the
                                        // page groups.
                                        if (options.pageNum > -1) {
                                            if (currentPage.getPageNum() != options.pageNum) {
                                                readerFragment.goToPage(options.pageNum);
                                            }
                                        } else if (!currentPage.getId().equals(options.pageId)) {
                                            readerFragment.goToPage(readerFragment.getPageGroups().getPageById(options.pageId).getPageNum());
                                        }
                                    } else {
                                        readerFragment.setBlockReaderLoad(true);
                                        readerFragment.updateCollection(pages, options);
                                    }
                                } else {
                                    readerFragment.setBlockReaderLoad(true);
                                    readerFragment.updateCollection(pages, options);
                                }
                            } else if (loadListener != null) {
                                loadListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                            }
                        } else {
                            // No reader yet: build one and register it on the container, passing
                            // the caller's fragmentManager, which may be null.
                            readerFragment = getReaderFragment(pages, options, loadListener);
                            loadReaderFragment(readerContainer, fragmentManager, options.layoutId, readerFragment);
                        }
                    } else {
                        IReader<? extends PageCollection> readerFragment = getReaderFragment(pages, options, loadListener);
                        // This overload passes no FragmentManager down, so the activity's support
                        // fragment manager is used and the caller's fragmentManager is ignored on
                        // this route.
                        loadReaderFragment(appCompatActivity, options.layoutId, options.addToBackStack, readerFragment);
                    }
                } else {
                    Intent intent = new Intent(context, options.activityClass);

                    // A null collection is rejected here, so nothing is started.
                    if (pages == null) {
                        if (loadListener != null) {
                            loadListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                        }
                        return;
                    }

                    // The collection itself travels only through the courier manager, keyed by its
                    // edition guid; without a courier manager only the options and extras below
                    // reach the new activity.
                    if (mReaderManager.getCourierManager() != null) {
                        String uniqueGuid = pages.getEditionGuid();
                        mReaderManager.getCourierManager().passObjectViaIntent(intent, pages, uniqueGuid);
                    }

                    //Pass the content options across.
                    intent.putExtra("arg_content_options", options);

                    // A missing fragmentClass is reported as UNKNOWN, yet the extras are still
                    // filled and the activity is still started.
                    if (options.fragmentClass != null) {
                        intent.putExtra("arg_fragment_type", options.fragmentClass.getCanonicalName());
                    } else if (loadListener != null) {
                        loadListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                    }

                    intent.putExtra("arg_loadedFromReader", options.wasLoadedFromReader);
                    intent.putExtra("arg_viewId", options.layoutId);
                    intent.putExtra("arg_pagenum", options.pageNum);

                    // Starting an activity from a non-Activity context requires a new task;
                    // setFlags replaces any flags already on the intent.
                    if (!(context instanceof Activity)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    // -1 means the class manager has no request code for this activity class, or
                    // that there is no class manager.
                    int requestCode = mReaderManager.getClassManager() != null ? mReaderManager.getClassManager().getClassRequestCode(options.activityClass.getName()) : -1;

                    // A result can only be requested from an Activity, so other contexts fall back
                    // to a plain start.
                    if (requestCode != -1 && context instanceof Activity) {
                        ((Activity) context).startActivityForResult(intent, requestCode);
                    } else {
                        context.startActivity(intent);
                    }

                    //If we are using a single ReaderActivity instance make sure we close the calling one!
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;

                        // The first activity to launch a reader is remembered as the parent and is
                        // never finished by this code.
                        if (mReaderManager.getParent() == null) {
                            mReaderManager.setParent(activity);
                        } else {
                            // In single-instance mode a different launching activity returns
                            // RESULT_OK with the same intent and finishes, unless the load came
                            // from inside the reader.
                            if (context != mReaderManager.getParent() &&
                                    mReaderManager.getUseSingleReaderInstance() && !options.wasLoadedFromReader) {

                                activity.setResult(Activity.RESULT_OK, intent);
                                activity.finish(); //finish parent
                            }
                        }
                    }
                }
            } else if (loadListener != null) {
                // Null options is the only case reported as CANT_RECOVER.
                loadListener.failed(new ContentException(ContentException.Reason.CANT_RECOVER, TAG));
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (loadListener != null) {
                loadListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
            }
        }
    }

    @Override
    public void loadEdition(Context context, PageCollection pages, ReaderLoadListener loadListener) {
        // No activity is passed, so this always takes the start-activity route in
        // loadCompleteEdition.
        loadEdition(context, null, pages, new ContentOptions(), loadListener);
    }

    @Override
    public void loadEdition(Context context, AppCompatActivity appCompatActivity, PageCollection pages, ContentOptions options, ReaderLoadListener loadListener) {
        loadEdition(context, appCompatActivity, null, pages, options, loadListener);
    }

    @Override
    public void loadEdition(Context context, AppCompatActivity appCompatActivity, FragmentManager fragmentManager, PageCollection pages, ContentOptions options, ReaderLoadListener loadListener) {
        try {
            // A null collection or null options returns silently, without calling the listener.
            if (pages != null && options != null) {
                // A null or empty edition guid is rejected before any display work.
                if (!TextUtils.isEmpty(pages.getEditionGuid())) {
                    loadCompleteEdition(context, appCompatActivity, fragmentManager, pages, options, loadListener);
                } else if (loadListener != null) {
                    loadListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                }
            }
        } catch (Exception e) {
            // Only exceptions thrown before loadCompleteEdition's own catch end up here, and they
            // are printed without notifying the listener.
            e.printStackTrace();
        }
    }

    @Override
    public void loadEdition(Context context, String editionId, ReaderLoadListener loadListener) {
        loadEdition(context, editionId, new ContentOptions(), loadListener);
    }

    @Override
    public void loadEdition(Context context, String editionId, ContentOptions options, ReaderLoadListener loadListener) {
        // The edition carries only its id, and then faces the same guid check as any other
        // collection.
        ReaderEdition edition = new ReaderEdition();
        edition.setId(editionId);
        loadEdition(context, null, edition, options, loadListener);
    }

    @Override
    public void loadJson(Context context, JSONObject jsonObject, ReaderLoadListener loadListener) {
        loadJson(context, jsonObject, new ContentOptions(), loadListener);
    }

    @Override
    public void loadJson(Context context, JSONObject jsonObject, ContentOptions options, ReaderLoadListener loadListener) {
        if (options != null) {
            // Any parse result other than a ReaderEdition, which can include the outcome of a null
            // JSON object from a failed string parse, is reported as INVALID_EDITION.
            Object editionObject = mReaderManager.getParserManager().parse(new ReaderEditionParser(""), jsonObject, null);

            if (editionObject instanceof ReaderEdition) {
                ReaderEdition edition = (ReaderEdition) editionObject;
                // No activity is passed, so a parsed edition is always shown by starting an
                // activity.
                loadEdition(context, null, edition, options, loadListener);
            } else if (loadListener != null) {
                loadListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
            }
        }
    }

    @Override
    public void loadJsonString(Context context, String jsonString, ReaderLoadListener loadListener) {
        loadJsonString(context, jsonString, new ContentOptions(), loadListener);
    }

    @Override
    public void loadJsonString(Context context, String jsonString, ContentOptions options, ReaderLoadListener loadListener) {
        if (options != null) {
            JSONObject jsonObject = null;
            // Try to parse string to json object.
            try {
                // A malformed string only prints the error; jsonObject stays null and is still
                // passed on, so the failure surfaces from the parser step.
                jsonObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loadJson(context, jsonObject, options, loadListener);
        }
    }

    public void loadReaderFragment(AppCompatActivity appCompatActivity, IReader<? extends PageCollection> readerFragment) {
        // -1 selects android.R.id.content as the container in the final overload, and the
        // transaction is added to the back stack.
        loadReaderFragment(appCompatActivity, -1, true, readerFragment);
    }

    @Override
    public void loadReaderFragment(AppCompatActivity appCompatActivity, int container, boolean addToBackStack, IReader<? extends PageCollection> readerFragment) {
        // "arg_reader_fragment" is the default tag used by every overload that is not given one.
        loadReaderFragment(appCompatActivity, container, "arg_reader_fragment", addToBackStack, readerFragment);
    }

    @Override
    public void loadReaderFragment(AppCompatActivity appCompatActivity, int container, String fragmentTag, IReader<? extends PageCollection> readerFragment) {
        loadReaderFragment(appCompatActivity, container, fragmentTag, true, readerFragment);
    }

    @Override
    public void loadReaderFragment(AppCompatActivity appCompatActivity, int container, String fragmentTag, boolean addToBackStack, IReader<? extends PageCollection> readerFragment) {
        loadReaderFragment(appCompatActivity, null, container, fragmentTag, addToBackStack, readerFragment);
    }

    public void loadReaderFragment(AppCompatActivity appCompat, FragmentManager fragmentManager, int container, boolean addToBackStack, IReader<? extends PageCollection> readerFragment) {
        loadReaderFragment(appCompat, fragmentManager, container, "arg_reader_fragment", addToBackStack, readerFragment);
    }

    @Override
    public void loadReaderFragment(IReaderContainer readerContainer, int container, IReader<? extends PageCollection> readerFragment) {
        loadReaderFragment(readerContainer, null, container, readerFragment);
    }

    public void loadReaderFragment(IReaderContainer readerContainer, FragmentManager fragmentManager, int container, IReader<? extends PageCollection> readerFragment) {
        //loading the fragment manually

        try {
            // A null container does nothing; the reader is registered before any view work, so
            // setReader also receives a null reader.
            if (readerContainer != null) {
                // The reader is registered on the container first. It is attached to the view only
                // when the container is an AppCompatActivity and the reader is a Fragment.
                readerContainer.setReader(readerFragment);

                if (readerContainer instanceof AppCompatActivity) {
                    if (readerFragment instanceof Fragment) {
                        AppCompatActivity appCompatActivity = (AppCompatActivity) readerContainer;
                        loadReaderFragment(appCompatActivity, fragmentManager, container, "arg_reader_fragment", true, readerFragment);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadReaderFragment(AppCompatActivity appCompatActivity, FragmentManager fragmentManager, int container, String fragmentTag, boolean addToBackStack, final IReader<? extends PageCollection> readerFragment) {
        try {
            Fragment currentFragment = (Fragment) readerFragment;

            // Committing after the fragment's state is saved, or while the activity is going away,
            // would fail, so the transaction is skipped and only logged in those states.
            if (!(appCompatActivity.isDestroyed() || appCompatActivity.isChangingConfigurations() || appCompatActivity.isFinishing() || currentFragment.isStateSaved())) {
                // An explicitly given manager wins; otherwise the activity's support fragment
                // manager is used.
                fragmentManager = fragmentManager == null ? appCompatActivity.getSupportFragmentManager() : fragmentManager;
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Any negative container id falls back to android.R.id.content, the activity's
                // root content view.
                container = container > -1 ? container : android.R.id.content;

                // replace removes whatever fragment currently occupies the container, and the tag
                // lets the reader be found later by name.
                transaction.replace(container, currentFragment, fragmentTag);
                if (addToBackStack) {
                    // With back stack enabled, pressing back undoes the replace and restores the
                    // previous fragment.
                    transaction.addToBackStack(null);
                }

                // commit is asynchronous, so the fragment is attached later and not yet when this
                // method returns.
                transaction.commit();
            } else {
                Log.wtf(TAG, "Invalid activity state. You are attempting to load the reader fragment while the activity is in a state which does not allow for it.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadPageIds(Context context, List<String> pageIds, ContentOptions options, ReaderLoadListener loadListener) {
        // Null options does nothing and does not call the listener.
        if (options != null) {
            try {
                Intent intent = new Intent(context, PSReaderContainerActivity.class);
                // pageIds must be an ArrayList. Any other List, or a null fragmentClass, throws
                // here, and the failure is reported without starting the activity.
                intent.putStringArrayListExtra("arg_use_pages", (ArrayList<String>) pageIds);
                // Unlike loadCompleteEdition, no ContentOptions extra is attached; only the page
                // list, page number and fragment class name are passed.
                intent.putExtra("arg_pagenum", options.pageNum);
                intent.putExtra("arg_fragment_type", options.fragmentClass.getCanonicalName());

                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                if (loadListener != null) {
                    loadListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        }
    }
}
