package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.google.inject.Inject;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.TrackedRoboSlidingFragmentActivity;
import com.qualeto.android.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.AccountHelper;
import com.qualeto.android.controller.PromptHandler;
import com.qualeto.android.controller.fragment.AccountCreationFragment;
import com.qualeto.android.controller.fragment.ArticleInfoCreator;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.fragment.CommunityCenterFragment;
import com.qualeto.android.controller.fragment.NotificationUpdateCallback;
import com.qualeto.android.controller.fragment.ReaderListFragment;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.FlushViewRecordsTask;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.controller.task.SaveReadItemIdsTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.receiver.NetworkStateChangeReceiver;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.util.SafeAsyncTask;

public class MainActivity extends TrackedRoboSlidingFragmentActivity
{
    private static final Logger logger = new Logger(MainActivity.class);

    private boolean authenticated;
    private boolean isPreviousLogin;

    private long lastBackInMillis;
    private Map<Class<? extends Fragment>, Fragment> activeFragments;
    private boolean skipCover;
    private boolean returnFromCover;
    private boolean showingArticle;
    private Map<String, LinkedHashSet<String>> readIds;

    private boolean receiverRegistered;

    private ScheduledExecutorService executorService;

    @Inject
    private UserService userService;

    @Inject
    private ActivityService activityService;

    @Inject
    private ContextToast contextToast;

    @Inject
    private ArticlePageFactory articlePageFactory;

    @Inject
    private NetworkHelper networkHelper;

    @Inject
    private JacksonMapper jacksonMapper;

    @Inject
    private PromptHandler promptHandler;

    @Inject
    private FileHelper fileHelper;

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private AuthenticateTask authenticateTask;

    @Inject
    private NetworkStateChangeReceiver networkReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        authenticated = userService.checkAuthentication();
        isPreviousLogin = userService.isLoggedIn();
        Bundle extras = Utils.getExtras(savedInstanceState, this);
        if (extras != null)
            skipCover = extras.getBoolean("skipCover");
        if (!skipCover)
        {
            Intent intent = new Intent(this, CoverActivity.class);
            intent.putExtra("authenticated", authenticated);
            startActivityForResult(intent, 43);

            if (!authenticated)
            {
                prefHelper.save(Boolean.TRUE,
                                R.id.show_first_subscription_channel);
                finish();
                return;
            }
        }

        activityService.add(this, false);

        activeFragments = new HashMap<Class<? extends Fragment>, Fragment>();

        setUpSlidingMenu(extras);

        if (!authenticated)
        {
            authenticateTask.execute(this, new AuthenticateTask.LoadCallback()
            {
                @Override
                protected void onSuccess()
                {
                    authenticated = true;
                    init();
                }

                @Override
                protected void onException()
                {
                    finish();
                }
            });
        }
        else
        {
            init();
        }

        if(activityService.getCount(ArticleActivity.class) == 0)
            articlePageFactory.prepare();
    }


    @Override
    protected int getNightTheme() {
        return R.style.MainActivityNight;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("skipCover", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        handlePushNotification(intent.getExtras());
        super.onNewIntent(intent);
    }

    public void handlePushNotification(Bundle extras)
    {
        if (extras != null && extras.getString("notificationType") != null
                && userService.isLoggedIn())
        {
            extras.remove("notificationType");

            getFragment(CommunityCenterFragment.class).updateNotificationList();
            new SafeAsyncTask<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    syncUnreadNotificationCount();
                    return null;
                }

                @Override
                protected void onSuccess(Void t) throws Exception
                {
                    notifyUpdateNotificationCount();
                    getFragment(CommunityCenterFragment.class).updateNumNewNotificationsMsg();
                }

                @Override
                protected void onException(Exception e)
                        throws RuntimeException
                {
                    if (!(e instanceof HttpHelper.NetworkErrorException)) logger.e(e);
                }
            }.execute();

            if(!getSlidingMenu().isSecondaryMenuShowing())
                showSecondaryMenu();
        }
    }

    private void init()
    {
        prepareUserData();

        registerReceiver(networkReceiver,
                         new IntentFilter(
                                 ConnectivityManager.CONNECTIVITY_ACTION));
        receiverRegistered = true;

        scheduleUnReadNotification();
    }

    private void prepareUserData()
    {
        new SafeAsyncTask<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                readIds = fileHelper.read(getString(R.string.path_article_read_ids_filename),
                                          new TypeReference<Map<String, LinkedHashSet<String>>>()
                                          {
                                          });
                return null;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException
            {
                readIds = new HashMap<String, LinkedHashSet<String>>();
                logger.w("Read readIds error", e);
            }

            @Override
            protected void onFinally() throws RuntimeException
            {
                getFragment(ChannelListFragment.class).requestInitChannel(true);
            }
        }.execute();

        new FlushViewRecordsTask(this).execute();

        new GetPushConfTask(this).execute();
    }

    private void scheduleUnReadNotification()
    {
        executorService = Executors.newScheduledThreadPool(1);

        executorService.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                if(userService.isLoggedIn())
                {
                    try
                    {
                        syncUnreadNotificationCount();
                        if(!getSlidingMenu().isSecondaryMenuShowing())
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyUpdateNotificationCount();
                                    getFragment(CommunityCenterFragment.class).updateNumNewNotificationsMsg();
                                }
                            });

                        }
                    }
                    catch (Exception e)
                    {
                        if(!(e instanceof HttpHelper.NetworkErrorException))
                            logger.e(e);
                    }
                }
            }
        }, 10, 60, TimeUnit.SECONDS);

    }

    private void syncUnreadNotificationCount() throws IOException
    {
        JsonNode rootNode = httpHelper.get(
                "message/notification/unread/count",
                new HashMap<String, Object>());

        UnreadNotificationCount unreadNotificationCount = ((MainApplication) getApplication()).getUnreadNotificationCount();

        unreadNotificationCount.setNumNotification(jacksonMapper.fromJson(
                rootNode, Integer.class, "numNotification"));
        unreadNotificationCount.setNumMsg(jacksonMapper.fromJson(
                rootNode, Integer.class, "numMsg"));

        unreadNotificationCount.setNumFollowNotification(jacksonMapper.fromJson(
                rootNode, Integer.class, "numFollowNotification"));
        unreadNotificationCount.setNumFriendNotification(jacksonMapper.fromJson(
                rootNode, Integer.class, "numFriendNotification"));
    }

    public void notifyUpdateNotificationCount()
    {
        for (Fragment frag : activeFragments.values())
        {
            if(frag instanceof NotificationUpdateCallback)
                ((NotificationUpdateCallback)frag).updateNotificationCount();
        }
    }

    private void setUpSlidingMenu(Bundle extras)
    {
        setBehindContentView(R.layout.menu_frame);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        replaceFragment(R.id.menu_frame,
                        ChannelListFragment.class,
                        null,
                        ft);

        setContentView(R.layout.content_frame);
        replaceFragment(R.id.content_frame, ReaderListFragment.class, extras, ft);

        final SlidingMenu sm = getSlidingMenu();
        sm.setSecondaryMenu(R.layout.menu_frame_two);
        Class<? extends Fragment> secondaryMenuFragmentClass = userService.isLoggedIn() ? CommunityCenterFragment.class : AccountCreationFragment.class;
        replaceFragment(R.id.menu_frame_two,
                        secondaryMenuFragmentClass,
                        null,
                        ft);
        ft.commit();

        Resources res = getResources();

        sm.setShadowWidth((int) res.getDimension(R.dimen.shadow_width));
        sm.setBehindOffset((int) res.getDimension(R.dimen.slidingmenu_offset));
        sm.setFadeDegree(0.35f);
        sm.setMode(SlidingMenu.LEFT_RIGHT);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        sm.setOnOpenListener(new SlidingMenu.OnOpenListener()
        {
            @Override
            public void onOpen(int position)
            {
                if (position == 2)
                {
                    if(userService.isLoggedIn())
                    {
                        UnreadNotificationCount unreadNotificationCount = ((MainApplication)getApplication()).getUnreadNotificationCount();

                        if(unreadNotificationCount.getNotificationAggregatesCount() > 0)
                        {

                            CommunityCenterFragment frag = getFragment(CommunityCenterFragment.class);
                            frag.updateNotificationList();
                            unreadNotificationCount.setNumNotification(0);
                            unreadNotificationCount.setNumFollowNotification(0);
                            notifyUpdateNotificationCount();
                        }

                        sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    }
                    else
                    {
                        sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
                    }

                }
                else
                {
                    sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);
                }

                boolean dismissed = promptHandler.dismiss(position == 0 ? PromptHandler.FlingDirection.RIGHT : PromptHandler.FlingDirection.LEFT);

                if (dismissed)
                {
                    sm.setMode(SlidingMenu.LEFT_RIGHT);
                }

                getFragment(ReaderListFragment.class).disableShakeGuess();
            }
        });

        sm.setOnCloseListener(new SlidingMenu.OnCloseListener()
        {
            @Override
            public void onClose()
            {
                if(userService.isLoggedIn())
                {
                    notifyUpdateNotificationCount();
                    getFragment(CommunityCenterFragment.class).updateNumNewNotificationsMsg();
                }

                getFragment(ReaderListFragment.class).enableShakeGuess();
            }
        });
    }

    public boolean hideMenu()
    {
        boolean hided = false;
        SlidingMenu sm = getSlidingMenu();
        if(sm.isMenuShowing())
        {
            showContent();
            hided = true;
        }
        return hided;
    }

    /**
     * The button click listener for the weibo binding button.
     *
     * @param view Current view.
     */
    public void clickOnBindingWeibo(View view)
    {
        if(userService.isLoggedIn())
        {
            startActivityForResult(new Intent(this, WeiboBindingActivity.class), 91);
        }
        else
        {
            showSecondaryMenu();
        }
    }

    public void clickOnOfflineDownload(View v)
    {
        if(authenticated)
        {
            if(!networkHelper.isConnected())
            {
                contextToast.show(R.string.network_error, Toast.LENGTH_SHORT);
            }
            else
            {
                boolean offlineDownloadRunning = Utils.isServiceForeground(getApplicationContext(), "com.qualeto.android.service.OfflineDownloadService");

                if(!networkHelper.isWifiConnected() && !offlineDownloadRunning)
                {
                    MessageDialog.ConfirmDialogBuilder builder = new MessageDialog.ConfirmDialogBuilder(this, R.string.offline_download_on_not_wifi_tip)
                    {
                        @Override
                        protected void onConfirm()
                        {
                            MainActivity.this.startActivity(new Intent(MainActivity.this, OfflineDownloadActivity.class));
                        }
                    };
                    builder.show();
                }
                else
                {
                    MainActivity.this.startActivity(new Intent(MainActivity.this, OfflineDownloadActivity.class));
                }
            }
        }
    }

    public void clickOnGuessYouLike(View view)
    {
        ChannelListFragment channelListFragment = getFragment(ChannelListFragment.class);
        ChannelItem currentChannel = channelListFragment.getCurrentChannel();
        if(ChannelItem.GUESS.equals(currentChannel))
        {
            hideMenu();
            return;
        }
        channelListFragment.clickOnChannel(ChannelItem.GUESS, false);
    }

    public void clickOnReadItLater(View view)
    {
        ChannelListFragment channelListFragment = getFragment(ChannelListFragment.class);
        ChannelItem currentChannel = channelListFragment.getCurrentChannel();
        if(ChannelItem.READ_IT_LATER.equals(currentChannel))
        {
            hideMenu();
            return;
        }
        channelListFragment.clickOnChannel(ChannelItem.READ_IT_LATER, false);
    }

    public void clickOnSettings(View view)
    {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void clickOnManageChannels(View view)
    {
        if (authenticated)
        {
            Intent intent = new Intent(this, SubscriptionCenterActivity.class);
            startActivityForResult(intent, 93);
        }
    }

    public void clickOnChannelListMenu(View view)
    {
        SlidingMenu menu = getSlidingMenu();
        if (menu.isMenuShowing())
            showContent();
        else
        {
            if (promptHandler.show(R.id.show_main_fling_left_prompt,
                                   R.drawable.prompt_main_fling_right,
                                   PromptHandler.FlingDirection.RIGHT))
            {
                menu.setMode(SlidingMenu.LEFT);
            }
            else
                showMenu();
        }
    }

    public void clickOnCommunityCenterMenu(View view)
    {
        SlidingMenu menu = getSlidingMenu();
        if (menu.isSecondaryMenuShowing())
            showContent();
        else
        {
            if (promptHandler.show(R.id.show_main_fling_right_prompt,
                                   R.drawable.prompt_main_fling_left,
                                   PromptHandler.FlingDirection.LEFT))
            {
                menu.setMode(SlidingMenu.RIGHT);
            }
            else
                showSecondaryMenu();
        }
    }

    public void clickOnTitle(View view)
    {
        getFragment(ReaderListFragment.class).refreshListView();
    }

    public void clickOnComment(View view)
    {
        getFragment(CommunityCenterFragment.class).clickOnComment(view);
    }

    public void clickOnLikeComment(View view)
    {
        getFragment(CommunityCenterFragment.class).clickOnLikeComment(view);
    }

    public void showArticleFromNotification(View view)
    {
        startActivity(ArticleActivity.createDefaultIntent(activityService.getRootActivity(), new ArticleInfo((MobileItem) view.getTag())));
    }

    public void clickOnArticleItemMenu(View view)
    {
        getFragment(ReaderListFragment.class).clickOnItemMenu(view);
    }

    public void clickOnGuess(View view)
    {
        getFragment(ReaderListFragment.class).guess();
    }

    public void viewFullArticle(View view)
    {
        //防止点击按钮过快，重复打开文章的问题
        if (showingArticle)
            return;
        showingArticle = true;

        Fragment frag = getFragment(ReaderListFragment.class);

        int index = (Integer) view.getTag();
        ArticleInfo articleInfo = ((ArticleInfoCreator) frag).createArticleInfo(index);
        if (articleInfo == null)
        {
            logger.w("ItemInfoListAdapter data updated but list views have not been refreshed.");
            showingArticle = false;
            return;
        }

        articlePageFactory.get().load(articleInfo);

        Intent intent = ArticleActivity.createDefaultIntent(activityService.getRootActivity(), articleInfo);
        intent.putExtra("index", index);
        if (ChannelItem.READ_IT_LATER.equals(getFragment(ChannelListFragment.class).getCurrentChannel()))
        {
            intent.putExtra("isFromCollectionPage", true);
            intent.putExtra("fn", ChannelItem.READ_IT_LATER.getName());
        }

        startActivityForResult(intent, 50);
    }

    public void clickOnUser(View view)
    {
        UserActivity.startFrom(this, (String) view.getTag());
    }

    public void clickOnFindFriends(View view)
    {
        startActivity(new Intent(this, AddFriendsActivity.class));

        UnreadNotificationCount unreadNotificationCount = ((MainApplication)getApplication()).getUnreadNotificationCount();
        unreadNotificationCount.setNumFriendNotification(0);
        notifyUpdateNotificationCount();
    }

    public void clickOnPrivateMsg(View view)
    {
        startActivityForResult(new Intent(this, PrivateMsgActivity.class), 90);
    }

    public void clickOnUpdate(View view)
    {
        if(!userService.isLoggedIn())
            LoginActivity.startFrom(this);
        else
        {
            startActivity(new Intent(this, UpdateActivity.class));
        }
    }

    public void clickOnCommunityHot(View view)
    {
        CommunityHotActivity.startFrom(this);
    }

    public void clickOnMoreNotification(View view)
    {
        Intent intent = new Intent(this, NotificationMoreActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void clickOnNotificationSetting(View view)
    {
        startActivity(new Intent(this, NotificationSettingActivity.class));
    }

    public void clickOnLoginBySina(View view)
    {
        getAccountHelper().loginBySina();
    }

    public void clickOnLoginByQQ(View view)
    {
        getAccountHelper().loginByQQ();
    }

    public void clickOnLogin(View view)
    {
        startActivity(new Intent(this, LoginActivity.class));
    }

    private AccountHelper accountHelper;

    private AccountHelper getAccountHelper()
    {
        if (accountHelper == null)
        {
            accountHelper = new AccountHelper(this, activityService);
            accountHelper.setLoginCallback(new AccountHelper.LoginCallback()
            {

                @Override
                public void afterLogin()
                {
                    updateFragment();
                }
            });
        }

        return accountHelper;
    }

    private <T extends Fragment> void replaceFragment(int containerViewId,
                                                      Class<T> fragmentClazz,
                                                      Bundle extras,
                                                      FragmentTransaction ft)
    {
        T frag = getFragment(fragmentClazz);
        if (!frag.isAdded())
        {
            if (extras != null)
                frag.setArguments(extras);
            ft.replace(containerViewId, frag, fragmentClazz.getSimpleName());
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Fragment> T getFragment(Class<T> clazz)
    {
        T frag = (T) activeFragments.get(clazz);
        if (frag == null)
        {
            frag = (T) getSupportFragmentManager().findFragmentByTag(clazz.getSimpleName());
            if (frag != null)
                activeFragments.put(clazz, frag);
            else
            {
                try
                {
                    frag = clazz.newInstance();
                }
                catch (IllegalAccessException e)
                {
                    throw new RuntimeException(e);
                }
                catch (InstantiationException e)
                {
                    throw new RuntimeException(e);
                }
                activeFragments.put(clazz, frag);
            }
        }

        return frag;
    }

    /**
     * Shows the secondary menu once on first launch when the user is not
     * logged in.
     */
    public void showSecondaryMenuOnFirst()
    {
        boolean showSecondaryMenu = returnFromCover || skipCover;
        if (showSecondaryMenu
            && getFragment(ReaderListFragment.class).loadCompleted()
            && !userService.isLoggedIn()
            && prefHelper.get(Boolean.class,
                              R.id.show_secondary_menu,
                              Boolean.TRUE))
        {
            prefHelper.save(Boolean.FALSE, R.id.show_secondary_menu);
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showSecondaryMenu();
                }
            }, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED && requestCode == 50)
        {
            showingArticle = false;
        }
        else if (requestCode == 39)
        {
            getAccountHelper().onAuthorizeResult(requestCode, resultCode, data);
        }
        else if (requestCode == 43)
        {
            switch (resultCode)
            {
                case R.id.result_code_cover_activity_canceled:
                {
                    finish();
                    break;
                }
                case R.id.result_code_cover_activity_completed:
                {
                    returnFromCover = true;
                    showSecondaryMenuOnFirst();
                    break;
                }
            }
        }
        else if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 50:
                {
                    showingArticle = false;

                    int flags = data.getFlags();
                    if (Utils.isBitOn(flags, 1))
                    {
                        String itemId = data.getStringExtra("itemId");
                        getFragment(ReaderListFragment.class).addReadItemId(itemId);

                        ChannelItem currentChannel = getFragment(ChannelListFragment.class).getCurrentChannel();
                        if (currentChannel != null)
                        {
                            LinkedHashSet<String> channelReadIds = readIds.get(currentChannel.getName());
                            if (channelReadIds == null)
                            {
                                channelReadIds = new LinkedHashSet<String>();
                                readIds.put(currentChannel.getName(), channelReadIds);
                            }

                            channelReadIds.add(itemId);
                        }

                    }
                    else if (Utils.isBitOn(flags, 2))
                    {
                        String itemId = data.getStringExtra("itemId");
                        int index = data.getIntExtra("index", -1);
                        getFragment(ReaderListFragment.class).removeFromReadLater(index, itemId);
                    }
                    break;
                }
                case 91:
                {
                    getFragment(ReaderListFragment.class).guess();
                    break;
                }
                case 93:
                {
                    ReaderListFragment readerListFrag = getFragment(ReaderListFragment.class);
                    if (ChannelItem.GUESS.equals(getFragment(ChannelListFragment.class).getCurrentChannel()) && readerListFrag.isEmpty())
                        readerListFrag.guess();
                    break;
                }
                case 90:
                {
                    notifyUpdateNotificationCount();
                    break;
                }
            }
        }
    }

    public Map<String, LinkedHashSet<String>> getArticleReadIds()
    {
        return readIds;
    }

    public void selectChannel(ChannelItem channel,
                              boolean clearChannelCache)
    {
        LinkedHashSet<String> readItemIds;
        if (readIds == null) readItemIds = new LinkedHashSet<String>();
        else
        {
            readItemIds = readIds.get(channel.getName());
            if (readItemIds == null)
            {
                readItemIds = new LinkedHashSet<String>();
                readIds.put(channel.getName(), readItemIds);
            }
        }

        getFragment(ReaderListFragment.class).updateContent(channel,
                                                            readItemIds,
                                                            clearChannelCache);

        hideMenu();
    }

    private void updateFragment()
    {
        prepareUserData();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (isPreviousLogin)
        {
            activeFragments.remove(CommunityCenterFragment.class);
            replaceFragment(R.id.menu_frame_two,
                            AccountCreationFragment.class,
                            null,
                            ft);

        }
        else
        {
            hideMenu();

            activeFragments.remove(AccountCreationFragment.class);
            replaceFragment(R.id.menu_frame_two,
                            CommunityCenterFragment.class,
                            null,
                            ft);
        }
        ft.commit();
        isPreviousLogin = userService.isLoggedIn();
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();

        if (isPreviousLogin != userService.isLoggedIn())
            updateFragment();

        SkinUtil.coverTranslucentEffect(this, themeMode());
    }

    @Override
    protected void onDestroy()
    {
        authenticateTask.cancel(true);

        if (executorService != null)
        {
            executorService.shutdown();
        }

        if (userService.isUserInfoInvalid())
        {
            userService.logoutAndClean();
        }

        if (receiverRegistered)
        {
            unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }

        if (activeFragments != null)
        {
            activeFragments.clear();

            activityService.remove(this);
        }

        articlePageFactory.destroy();

        // does not wait for complete
        new SaveReadItemIdsTask(getApplicationContext(), fileHelper).execute(readIds);

        //clear aquery cache
        AQUtility.cleanCacheAsync(this, 30 * 1000 * 1000, 20 * 1000 * 1000);

        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean processed = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                if (!hideMenu())
                {
                    if (!promptHandler.dismiss(PromptHandler.FlingDirection.LEFT) && !promptHandler.dismiss(PromptHandler.FlingDirection.RIGHT))
                    {
                        if (lastBackInMillis + Constants.DOUBLE_CLICK_INTERVAL > System.currentTimeMillis())
                        {
                            activityService.clearActivityStack();
                        }
                        else
                        {
                            lastBackInMillis = System.currentTimeMillis();
                            contextToast.show(R.string.exit_msg, Toast.LENGTH_SHORT);
                        }
                    }
                    else
                    {
                        this.getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
                    }
                }
            }
        }
        else
        {
            processed = super.dispatchKeyEvent(event);
        }

        return processed;
    }

    public static void startFrom(Context fromContext)
    {
        Intent intent = new Intent(fromContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("skipCover", true);
        fromContext.startActivity(intent);
    }
}
