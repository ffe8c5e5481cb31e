/*
 * Runs a bound and started Android service that streams an internet radio URL through ExoPlayer
 * and mirrors its state to a MediaSessionCompat, a media notification and EventBus subscribers.
 * Callers bind through LocalBinder and call play, playOrPause, resume, pause or stop directly,
 * while intent actions in onStartCommand go through the session's transport controls to
 * mediaSessionCallback. Every player state change lands in onPlayerStateChanged, which rewrites
 * the shared status string that isPlaying, onUnbind and the notification guards read. Phone calls,
 * audio focus changes, the custom resume broadcast and unplugged headphones pause or restart the
 * stream, and song titles from ICY metadata plus a 10-second image refresh keep the cover current.
 * onCreate must run before any other call, because it builds the audio manager, notification
 * manager, session and player that the rest use.
 */
package obnobex.mactechinteractiv.obnobex.radio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.inmystream.radiox.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import obnobex.mactechinteractiv.obnobex.RSSFeedUtils;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIItunesScraper;
import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSItem;

/**
 * Implementing Player.EventListener lets initExoPlayer register the service itself with
 * addListener(this), so every player it builds reports here. The OnAudioFocusChangeListener side
 * is passed both to audioFocusRequest and to the legacy requestAudioFocus fallback.
 */
public class RadioService extends Service implements Player.EventListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * onBind returns this one binder for every client, and LocalBinder.getService hands back this
     * instance, so bound callers invoke its public methods directly in-process.
     */
    private final IBinder iBinder = new LocalBinder();
    /**
     * One meter instance is passed to every DefaultDataSourceFactory built in play() and resume().
     */
    private final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Set when a call or a focus loss interrupts playback. Each resume path clears it before
     * scheduling its restart, so one interruption schedules one restart; the focus-denied retry in
     * MyCallStateListener sets it again on purpose.
     */
    private boolean wasPlayingBeforeCall = false;
    /**
     * Written only in onCreate and in phoneStateListener, where the ringing branch sets it and the
     * idle branch clears it.
     */
    private boolean onGoingCall = false;
    /**
     * Handles the com.inmystream.RADIO_RESUME broadcast registered in onCreate. A released player
     * is rebuilt and restarted from the stored URL; a paused one is set to play.
     */
    private final BroadcastReceiver callResumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.inmystream.RADIO_RESUME".equals(intent.getAction())) {
                Log.d("RadioService", "📞 Ricevuto segnale di fine chiamata → provo a riprendere la riproduzione");

                // Se il player è fermo o nullo → reinizializza
                if (exoPlayer == null) {
                    // initExoPlayer leaves the player without media, so play() must follow to load
                    // the stored station; play() returns early when streamUrl is null.
                    initExoPlayer();
                    play(streamUrl, radioHttpImage); // funzione di avvio normale
                } else if (!exoPlayer.getPlayWhenReady()) {
                    exoPlayer.setPlayWhenReady(true);

                    // setPlayWhenReady alone cannot leave STATE_IDLE, for example after stop(true)
                    // has cleared the media, so the stream is loaded and prepared again.
                    if (exoPlayer.getPlaybackState() == Player.STATE_IDLE) {
                        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(streamUrl)));
                        exoPlayer.prepare();
                        exoPlayer.play();
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * Intent actions that onStartCommand maps onto the session's transport controls or onto
     * play().
     */
    public static final String ACTION_STOP = "obnobex.mactechinteractiv.obnobex.radio.ACTION_STOP";
    public static final String ACTION_PAUSE = "obnobex.mactechinteractiv.obnobex.radio.ACTION_PAUSE";
    public static final String ACTION_PLAY = "obnobex.mactechinteractiv.obnobex.radio.ACTION_PLAY";
    public static final String ACTION_PREVIOUS = "obnobex.mactechinteractiv.obnobex.radio.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "obnobex.mactechinteractiv.obnobex.radio.ACTION_NEXT";


    /**
     * Text form of the player state, one of PlaybackStatus_LOADING, _PLAYING, _PAUSED, _STOPPED or
     * _IDLE, set in onPlayerStateChanged. It is null until the end of onCreate, and every
     * comparison is made against the exact literals, so a new value must match them character for
     * character.
     */
    private String status;

    /**
     * Runs every delayed restart, retry and watchdog on the main thread. onDestroy clears all of
     * them at once with removeCallbacksAndMessages(null).
     */
    private Handler postCallHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps the last watchdog posted by ensurePlaybackAfterCall so that a new call can cancel the
     * pending one first.
     */
    private Runnable postCallWatchdog;



    /**
     * Current station URL, written by play() even when null. resume, the restart paths and the
     * feed lookups all reuse it.
     */
    private String streamUrl;
    /**
     * Image URL that refreshCoverWithOkHttp downloads every 10 s. It is also passed to
     * MIItunesScraper as its third argument.
     */
    private String radioHttpImage;
    private String strAppName;
    private String strSongName;
    private Bitmap coverImage;

    private TelephonyManager telephonyManager;
    private MyCallStateListener callStateCallback;
    private PhoneStateListener callStateListener;
    /**
     * May be null between a release and the next initExoPlayer, because restartStreamFresh, the
     * focus-gain reset and onDestroy all release it and set it to null; outside code that reads it
     * must check for null.
     */
    public SimpleExoPlayer exoPlayer;
    private WifiManager.WifiLock wifiLock;

    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;
    private AudioManager audioManager;

    // RSSFeed utility
    private RSSFeedUtils rssFeedUtils;

    // Refresh periodico della cover
    private Handler coverRefreshHandler;
    private Runnable coverRefreshRunnable;
    /**
     * 10000 ms: the first cover refresh fires 10 s after onCreate and each later one 10 s after
     * the previous run posts itself again.
     */
    private static final long COVER_REFRESH_INTERVAL_MS = 10000L; // 10 secondi
    /**
     * Built in onCreate with a 10 s connect timeout and used only by refreshCoverWithOkHttp.
     */
    private OkHttpClient okHttpClient;

    /**
     * Built in onCreate. Each request site falls back to the legacy three-argument
     * requestAudioFocus when it is null.
     */
    private AudioFocusRequest audioFocusRequest;



    // 🔄 Funzione di supporto: richiedi focus audio e riavvia il player se serve
    private void requestFocusAndPlay() {
        // Asks for focus with the stored request if there is one, otherwise with the
        // listener-based call.
        int result;
        if (audioFocusRequest != null) {
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // On a grant, an existing player is simply set to play, while a missing one is built and
        // loaded from streamUrl, but only if a URL is stored.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(true);
                exoPlayer.play();
            } else if (streamUrl != null && !streamUrl.isEmpty()) {
                initExoPlayer();
                play(streamUrl, radioHttpImage);
            }
        } else {
            Log.w("radio", "⚠️ AudioFocus non concesso, riprovo tra 1s");
            // Any result other than granted, delayed included, retries after 1 s on
            // postCallHandler. The retries continue until a grant or until onDestroy clears the
            // handler.
            postCallHandler.postDelayed(this::requestFocusAndPlay, 1000);
        }
    }

    // 🔁 Funzione principale che ripristina ExoPlayer
    private void ensurePlaybackAfterCall() {
        // Restarts the stream when the player is idle or paused, then posts a watchdog 1.5 s later
        // that rebuilds the whole player if playback still has not started.
        Log.d("radio", "📞 ensurePlaybackAfterCall → controllo stato ExoPlayer");

        // This early return also skips posting the watchdog.
        if (exoPlayer == null) {
            Log.w("radio", "ExoPlayer nullo → reinizializzo player");
            initExoPlayer();
            play(streamUrl, radioHttpImage);
            return;
        }

        // Example: READY with playWhenReady false counts as paused and is restarted, while
        // BUFFERING with playWhenReady true counts as active and is left for the watchdog to
        // judge.
        boolean isIdleOrPaused = (exoPlayer.getPlaybackState() == Player.STATE_IDLE) ||
                (!exoPlayer.getPlayWhenReady());

        if (!isIdleOrPaused) {
            Log.d("radio", "✅ Player già attivo, nessun intervento necessario");
        } else {
            Log.w("radio", "⏯️ Player in pausa o idle → forzo restart stream");

            // Forza restart con nuovo MediaItem
            exoPlayer.stop();
            // Clearing and setting a new MediaItem reconnects to the live URL instead of resuming
            // whatever buffer the old item held.
            exoPlayer.clearMediaItems();
            exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(streamUrl)));
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.play();
        }

        // Elimina eventuale watchdog precedente
        if (postCallWatchdog != null) {
            // Ensures that only one watchdog is ever pending.
            postCallHandler.removeCallbacks(postCallWatchdog);
        }

        // 🧩 Watchdog: verifica a 1.5s se il player parte davvero
        postCallWatchdog = () -> {
            // Still null, not READY or not set to play after 1500 ms all trigger a full rebuild
            // through restartStreamFresh.
            if (exoPlayer == null ||
                    exoPlayer.getPlaybackState() != Player.STATE_READY ||
                    !exoPlayer.getPlayWhenReady()) {

                Log.w("radio", "🧩 Watchdog post-call: riavvio stream di sicurezza");
                restartStreamFresh();
            }
        };
        postCallHandler.postDelayed(postCallWatchdog, 1500);
    }

    /*****************************************************************
     * Service flow controll .
     *****************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();

        // Nomi stazione e song
        strAppName = getResources().getString(R.string.app_name);
        // The song title starts as the app name so the notification and session have a title
        // before any ICY metadata arrives.
        strSongName = getResources().getString(R.string.app_name);

        // ic_image di default
        coverImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.radio_logo);

        // Also forces the flag to false for a service that is created again.
        onGoingCall = false;

        // Audio manager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Richiedi audio focus per usare il canale
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // With delayed gain accepted, requestAudioFocus may return AUDIOFOCUS_REQUEST_DELAYED,
        // which requestFocusAndPlay treats like a denial. Because the request pauses when ducked,
        // duck events reach onAudioFocusChange, which handles only LOSS, LOSS_TRANSIENT and GAIN.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(this)
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .build();


        // notification manager
        notificationManager = new MediaNotificationManager(this);

        // wifi manager
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The lock is held while streaming. It is acquired in play() and resume() and released
        // in stop() and onDestroy().
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mcScPAmpLock");

        // Inizializza OkHttpClient
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();


        // Inizializza RSSFeedUtils
        rssFeedUtils = RSSFeedUtils.getInstance();

        // exo player and media session controller
        initExoPlayer();

        // Inizializza Handler e Runnable per il refresh della cover
        coverRefreshHandler = new Handler();
        // Each run starts one asynchronous download and immediately posts itself again, so it
        // keeps running for the whole life of the service, playing or not, until onDestroy removes
        // it.
        coverRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshCoverWithOkHttp();
                coverRefreshHandler.postDelayed(this, COVER_REFRESH_INTERVAL_MS);
            }
        };

        // The first refresh is delayed by a full interval, not run at once.
        coverRefreshHandler.postDelayed(coverRefreshRunnable, COVER_REFRESH_INTERVAL_MS);

        // mediasession
        mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
        // These controls route into mediaSessionCallback, which is attached below. onStartCommand
        // relies on that.
        transportControls = mediaSession.getController().getTransportControls();

        // Flags per controlli hardware/headset/schermo
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Attiva la sessione
        mediaSession.setActive(true);

        // Matches only the custom resume action that callResumeReceiver checks again before
        // acting.
        IntentFilter f = new IntentFilter("com.inmystream.RADIO_RESUME");
        // The three-argument registerReceiver with an export flag is used from Android 13; older
        // versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 o superiore
            registerReceiver(callResumeReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callResumeReceiver, f);
        }



        // Azioni eseguite sulla sessione
        mediaSession.setCallback(mediaSessionCallback);

        // Stato iniziale
        PlaybackStateCompat sessionState = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackStateCompat.STATE_NONE, 0L, 1)
                .build();

        // The initial state advertises play, pause, play/pause and both skips, so media buttons
        // and controllers can send commands before anything has played.
        mediaSession.setPlaybackState(sessionState);

        // === Pause / Resume automatico durante le chiamate ===
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // From Android 12 the TelephonyCallback is registered only if READ_PHONE_STATE is granted,
        // and without it these versions get no call handling at all. Below Android 12 the listener
        // is registered unconditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            callStateCallback = new MyCallStateListener();
            if (android.content.pm.PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)) {
                telephonyManager.registerTelephonyCallback(getMainExecutor(), callStateCallback);
            }
        } else {
            // Android < 12
            telephonyManager.listen(callStateListener = new PhoneStateListener() {
                // Before Android 12 a call stops playback completely, which clears the media and
                // releases the Wi-Fi lock, and the return to idle reloads the station through
                // playStream.
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            Log.d("RadioService", "📞 Chiamata in corso → pausa radio");
                            // isPlaying reads status, so only a READY stream set to play is
                            // stopped; a stream still buffering when the phone rings keeps going.
                            if (isPlaying()) {
                                wasPlayingBeforeCall = true;
                                stop(); // stop completo
                            }
                            break;

                        case TelephonyManager.CALL_STATE_IDLE:
                            if (wasPlayingBeforeCall) {
                                wasPlayingBeforeCall = false;
                                Log.d("RadioService", "📞 Fine chiamata → riprendo stream");
                                // playStream resolves the stored URL against the feed list first,
                                // as traced at playStream.
                                playStream(streamUrl);
                            }
                            break;
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Registra il receiver
        registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // Set last, after initExoPlayer, so no earlier step sees the service as idle; until this
        // line status is null, which every equals check treats as not idle.
        status = "PlaybackStatus_IDLE";

    }

    /**
     * Builds a fresh player wired to this service as its event listener and to an ICY metadata
     * handler. Every call site runs it only when exoPlayer is null or has just been released and
     * nulled, because overwriting a live player would leave it unreleased.
     */
    private void initExoPlayer() {
        // Audio Attributes
        com.google.android.exoplayer2.audio.AudioAttributes audioAttributes =
                new com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.CONTENT_TYPE_MUSIC)
                        .build();

        // Track Selector
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());

        exoPlayer = new SimpleExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build();

        // Passing true hands audio focus to ExoPlayer itself while it plays, alongside the
        // service's own focus requests.
        exoPlayer.setAudioAttributes(audioAttributes, true);
        // ExoPlayer pauses by itself when headphones are unplugged, and becomingNoisyReceiver also
        // calls pause() for the same broadcast.
        exoPlayer.setHandleAudioBecomingNoisy(true);
        exoPlayer.addListener(this);

        exoPlayer.addMetadataOutput(new MetadataOutput() {
            @Override
            public void onMetadata(Metadata metadata) {
                // Only the first metadata entry is looked at, and only if it is IcyInfo.
                if (metadata.length() > 0 && metadata.get(0) instanceof IcyInfo) {
                    IcyInfo icyInfo = (IcyInfo) metadata.get(0);
                    // The title replaces strSongName even when null; null or empty titles then
                    // skip the cover lookup.
                    strSongName = icyInfo.title;
                    if (strSongName != null && !strSongName.isEmpty()) {
                        // cerco la cover
                        new MIItunesScraper(strSongName, "song", radioHttpImage, new MIItunesScraper.ItuneCover() {
                            @Override
                            public void onSuccess(Bitmap cover) {
                                if (cover != null) {
                                    coverImage = cover;
                                } else {
                                    coverImage = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.radio_logo);
                                }



                                // The session artist is the radio name of the first feed item
                                // whose stream URL equals streamUrl, or the app name when the list
                                // is missing or nothing matches.
                                if (mediaSession != null) {
                                    String currentArtistName = null;

                                    // Verifica che la lista sia inizializzata e contenga elementi
                                    RSSFeedUtils rssFeedUtils = RSSFeedUtils.getInstance();
                                    if (rssFeedUtils.getRssFeedArrayList() != null) {
                                        // Cerca l'elemento corrispondente alla URL dello stream
                                        for (int i = 0; i < rssFeedUtils.getRssFeedArrayList().size(); i++) {
                                            if (rssFeedUtils.getRssFeedArrayList().get(i).getRadioStreamUrl().equals(streamUrl)) {
                                                currentArtistName = rssFeedUtils.getRssFeedArrayList().get(i).getRadioName();
                                                break; // Interrompe il ciclo dopo aver trovato l'elemento corretto
                                            }
                                        }
                                    }

                                    // Se non viene trovato alcun nome, utilizza un valore di default
                                    if (currentArtistName == null) {
                                        currentArtistName = strAppName;
                                    }
                                    // A null title is replaced by "In onda" in the session
                                    // metadata only; the notification and the EventBus pair still
                                    // get the raw strSongName.
                                    mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, strSongName != null ? strSongName : "In onda") // Fallback sicuro
                                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtistName)
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverImage)
                                    .build());
                                }

                                // aggiorna notifica
                                if (!"PlaybackStatus_IDLE".equals(status)) {
                                    notificationManager.startNotify(status, strSongName, coverImage);

                                    // Invia titolo + copertina a MainActivity
                                    EventBus.getDefault().post(
                                            new Pair<>(strSongName, coverImage)
                                    );
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Receives commands both from transportControls in onStartCommand and from external
     * controllers and media buttons, since onCreate sets FLAG_HANDLES_MEDIA_BUTTONS and
     * FLAG_HANDLES_TRANSPORT_CONTROLS.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPause() {
            super.onPause();
                pause();
        }

        @Override
        public void onStop() {
            super.onStop();
                // stop() resets the player to idle, so onPlayerStateChanged will not re-post the
                // notification that the next line cancels.
                stop();
                notificationManager.cancelNotify();
        }

        @Override
        public void onPlay() {
            super.onPlay();
                // resume() needs a stored streamUrl and does nothing before the first play().
                resume();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.d("radio", "⏭️ Next station");

            RSSFeedUtils rssFeedUtils = RSSFeedUtils.getInstance();
            // With no feed list or an empty one there is nothing to skip to, so the command does
            // nothing.
            if (rssFeedUtils.getRssFeedArrayList() == null || rssFeedUtils.getRssFeedArrayList().isEmpty()) {
                return;
            }

            // The neighbouring station is chosen by RSSFeedUtils from the current URL.
            RSSItem nextItem = rssFeedUtils.nextItem(streamUrl);

            // Only the stream URL changes; radioHttpImage stays that of the previous station.
            play(nextItem.getRadioStreamUrl(), radioHttpImage);



        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.d("radio", "⏮️ Previous station");

            RSSFeedUtils rssFeedUtils = RSSFeedUtils.getInstance();
            if (rssFeedUtils.getRssFeedArrayList() == null || rssFeedUtils.getRssFeedArrayList().isEmpty()) {
                return;
            }

            RSSItem prevItem = rssFeedUtils.prevItem(streamUrl);
            // Mirrors onSkipToNext, going through RSSFeedUtils.prevItem instead.
            play(prevItem.getRadioStreamUrl(), radioHttpImage);// Ottiene l'URL precedente

        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A restarted service can be handed a null intent, which is treated as having no action.
        String action = intent != null ? intent.getAction() : null;
        // Intents without an action do nothing, and START_NOT_STICKY everywhere means the system
        // does not recreate the service after killing it.
        if (TextUtils.isEmpty(action)) {
            return START_NOT_STICKY;
        }

        switch (action) {
            case ACTION_STOP:
                transportControls.stop();
                break;
            case ACTION_PAUSE:
                transportControls.pause();
                break;
            case ACTION_PLAY:
                // ACTION_PLAY first reloads the stored station through play(), then also sends
                // prepare and play through the session, which reaches resume() through onPlay.
                play(streamUrl, radioHttpImage);
                transportControls.prepare();
                transportControls.play();
                break;
            case ACTION_PREVIOUS:
                // Goes through the session controller like the other actions, ending in
                // onSkipToPrevious or onSkipToNext.
                mediaSession.getController().getTransportControls().skipToPrevious();
                break;
            case ACTION_NEXT:
                mediaSession.getController().getTransportControls().skipToNext();
                break;
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        /* Stop the service if we're unbinding while idle */
        if ("PlaybackStatus_IDLE".equals(status)) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {

        // Remove the watchdogs and every delayed restart
        if (postCallHandler != null) {
            // Cancels every pending restart, focus retry and watchdog first, so none of them can
            // run against the player after it is released below.
            postCallHandler.removeCallbacksAndMessages(null);
        }
        // Rilascia audio focus
        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(this);
        }

        // pause() must run here while exoPlayer is still set; after the nulling below it would do
        // nothing.
        pause();

        // release exoplayer
        if (null != exoPlayer) {
            // The player is released before the service listener is removed, then dropped.
            exoPlayer.release();
            exoPlayer.removeListener(this);
            // Nulling the player makes the null checks in pause() and stop() skip it.
            exoPlayer = null;
        }
        wifiLockRelease();

        // Ferma il refresh periodico della cover
        if (coverRefreshHandler != null && coverRefreshRunnable != null) {
            coverRefreshHandler.removeCallbacks(coverRefreshRunnable);
        }


        // Rimuovi phone listener
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (android.content.pm.PackageManager.PERMISSION_GRANTED ==
                        ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)) {
                    // Unregisters under the same permission check used for registration in
                    // onCreate.
                    telephonyManager.unregisterTelephonyCallback(callStateCallback);
                }
            } else {
                // su Android < 12 si usa il classico API deprecato
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }

        // Removes the notification even though the player may last have reported a non-idle state.
        notificationManager.cancelNotify();
        if (mediaSession != null) {
            mediaSession.release();
        }

        // remove audio noise listener
        unregisterReceiver(becomingNoisyReceiver);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch turns that case into a log entry.
        try {
            unregisterReceiver(callResumeReceiver);
        } catch (Exception e) {
            Log.w("RadioService", "Receiver già rimosso o non registrato");
        }

        super.onDestroy();
    }

    /**********************************************************
     * exoplayer
     ***********************************************************/
    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {


        // Example: READY with playWhenReady false maps to PlaybackStatus_PAUSED, and both IDLE and
        // any unknown state map to PlaybackStatus_IDLE.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                status = "PlaybackStatus_LOADING";
                break;
            case Player.STATE_READY:
                status = playWhenReady ? "PlaybackStatus_PLAYING" : "PlaybackStatus_PAUSED";
                break;
            case Player.STATE_ENDED:
                status = "PlaybackStatus_STOPPED";
                break;
            default:
                status = "PlaybackStatus_IDLE";
                break;
        }

        if (mediaSession != null) {
            // The session state comes from playWhenReady alone, not from playbackState: BUFFERING
            // with playWhenReady true is reported to controllers as STATE_PLAYING.
            int playbackStateCompat = playWhenReady
                    ? PlaybackStateCompat.STATE_PLAYING
                    : PlaybackStateCompat.STATE_PAUSED;

            PlaybackStateCompat sessionState = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    )
                    .setState(
                            playbackStateCompat,
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                            1.0f
                    )
                    .build();

            mediaSession.setPlaybackState(sessionState);
        }

        // update notification
        if (!"PlaybackStatus_IDLE".equals(status)) {
            // Idle states skip the update but do not cancel an existing notification; only onStop
            // and onDestroy cancel it.
            notificationManager.startNotify(status, strSongName, coverImage);
        }

        // inform to activity
        EventBus.getDefault().post(status);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Errors are only announced on EventBus; status keeps whatever the last state change set.
        EventBus.getDefault().post("PlaybackStatus_ERROR");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }



    @Override
    public void onAudioFocusChange(int focusChange) {
        // LOSS and LOSS_TRANSIENT pause and mark playback for restart, while the focus GAIN path
        // rebuilds the player from scratch instead of just unpausing it.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d("radio", "🔇 AudioFocus perso → metto in pausa");
                pause();
                wasPlayingBeforeCall = true;
                // 🔹 Non rilasciare l'AudioFocusRequest qui
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d("radio", "🎧 AudioFocus guadagnato → forzo ripartenza stream");

                // A restart needs both the mark from a loss and a non-empty stored URL; the flag
                // is cleared before the delay so a second GAIN cannot queue a second restart.
                if (wasPlayingBeforeCall && streamUrl != null && !streamUrl.isEmpty()) {
                    wasPlayingBeforeCall = false;

                    // Posted on postCallHandler with a 1000 ms delay, so onDestroy can cancel it.
                    postCallHandler.postDelayed(() -> {
                        // 🔹 FORZA TOTAL RESET PLAYER
                        if (exoPlayer != null) {
                            // stop(true) resets the old player to idle and drops its media before
                            // it is released.
                            exoPlayer.stop(true);
                            exoPlayer.release();
                            exoPlayer = null;
                        }

                        // 🔹 Re-inizializza ExoPlayer
                        initExoPlayer();
                        play(streamUrl, radioHttpImage);

                    }, 1000); // aspetta 1s prima di riattivare
                }
                break;
        }
    }

    /*********************************************************
     * Play Media.
     * ********************************************************/
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        // Registered in onCreate for ACTION_AUDIO_BECOMING_NOISY; pause() keeps the media loaded,
        // so a later resume() only sets the player to play again.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause the playback
            pause();
        }
    };

    /**
     * Created in onCreate; every startNotify and cancelNotify call depends on it.
     */
    private MediaNotificationManager notificationManager;

    /**
     * Loads and starts a station from scratch, then looks up a cover for the current title.
     */
    public void play(String streamUrl, String curHttpImage) {

        // Both fields are stored before the null check, so play(null, img) leaves streamUrl null
        // and makes resume() a no-op afterwards.
        this.streamUrl = streamUrl;
        this.radioHttpImage = curHttpImage;

        // acquire wifi lock
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        // A null URL returns after the Wi-Fi lock has already been acquired.
        if (streamUrl == null) return;

        // Crea la data source per lo streaming
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, getUserAgent(), BANDWIDTH_METER);
        // A progressive source reads the URL as one continuous HTTP stream.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(streamUrl));

        // prepara e riproduce
        if (exoPlayer == null) {
            initExoPlayer();
        }
        // Passing true resets position and state, so a new station replaces the old one instead of
        // being queued.
        exoPlayer.setMediaSource(mediaSource, true);
        exoPlayer.prepare();
        // Playback starts once buffering completes; onPlayerStateChanged then moves status from
        // LOADING to PLAYING.
        exoPlayer.setPlayWhenReady(true);

        // cerca la cover online
        if (strSongName != null && !strSongName.isEmpty()) {
            // The lookup uses whatever title is stored now, which can still be the previous
            // station's song or the app name until new ICY metadata arrives.
            new MIItunesScraper(strSongName, "song", radioHttpImage, new MIItunesScraper.ItuneCover() {
                @Override
                public void onSuccess(Bitmap cover) {
                    if (cover != null) {
                        coverImage = cover;
                    } else {
                        coverImage = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);
                    }

                    // aggiorna notifica
                    if (!"PlaybackStatus_IDLE".equals(status)) {
                        notificationManager.startNotify(status, strSongName, coverImage);

                        // Invia titolo + copertina a MainActivity
                        EventBus.getDefault().post(
                                new Pair<>(strSongName, coverImage)
                        );
                    }
                }
            });
        }
    }

    /**
     * Toggles the given station, or switches to it. Example: same URL with status PLAYING pauses
     * it; same URL while paused, loading or idle calls play(), which reloads the stream instead of
     * unpausing it; a different URL pauses the current one if it is playing and then plays the new
     * one.
     */
    public void playOrPause(String streamUrl, String curHttpImage) {
        this.radioHttpImage = curHttpImage;

        // No stored URL yet always goes down the switching branch.
        if (this.streamUrl != null && this.streamUrl.equals(streamUrl)) {
            if (!isPlaying()) {
                play(this.streamUrl, curHttpImage);
            } else {
                pause();
            }
        } else {
            if (isPlaying()) {
                pause();
            }
            play(streamUrl, curHttpImage); // passa sia URL che immagine
        }
    }

    /**
     * Continues the stored station with the least work for its current state, then arms a 3 s
     * stall check.
     */
    public void resume() {
        if (streamUrl == null) return;

        // acquire wifi lock
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        if (exoPlayer == null) initExoPlayer();

        int state = exoPlayer.getPlaybackState();

        // Se il player è idle o terminato, lo ricarichiamo.
        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, getUserAgent(), BANDWIDTH_METER);
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(streamUrl));
            exoPlayer.setMediaSource(mediaSource, true);
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
            return;
        }

        // Se siamo già pronti, impostiamo il flag
        if (state == Player.STATE_READY && !exoPlayer.getPlayWhenReady()) {
            exoPlayer.setPlayWhenReady(true);
        }

        // --- Watchdog ---
        // Dopo 3 secondi, controlla se il player è bloccato (ad es. in BUFFERING) e lo riavvia.
        // A player paused meanwhile stays paused.
        postCallHandler.postDelayed(() -> {
            // After 3000 ms, a player still not READY while set to play is treated as stalled and
            // gets a freshly built source.
            if (exoPlayer.getPlaybackState() != Player.STATE_READY && exoPlayer.getPlayWhenReady()) {

                // Il player si è bloccato: ricreiamo la sorgente.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, getUserAgent(), BANDWIDTH_METER);
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(streamUrl));
                exoPlayer.setMediaSource(mediaSource, true);
                exoPlayer.prepare();
                exoPlayer.setPlayWhenReady(true);
            }
        }, 3000); // 3 secondi di tolleranza
    }
    /**
     * Keeps the media and the Wi-Fi lock, so resume() can continue without reloading.
     */
    public void pause() {
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
    }
    public void stop() {
        // stop(true) drops the media and returns the player to IDLE, so onPlayerStateChanged marks
        // the service idle and onUnbind may then stop it.
        if (exoPlayer != null) exoPlayer.stop(true);
        wifiLockRelease();
    }
    /**
     * Discards the whole player instead of reusing it, then reloads the stored station when there
     * is one.
     */
    public void restartStreamFresh() {
        // forza distruzione totale
        if (exoPlayer != null) {
            exoPlayer.stop(true);
            exoPlayer.release();
            exoPlayer = null;
        }

        // Re-inizializza
        initExoPlayer();

        // riparti dallo stesso URL
        if (streamUrl != null && !streamUrl.isEmpty()) {
            play(streamUrl, radioHttpImage);
        }
    }

    public String getStatus() {
        return status;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * True only for READY with playWhenReady set; loading, paused and idle all count as not
     * playing.
     */
    public boolean isPlaying() {
        return "PlaybackStatus_PLAYING".equals(status);
    }

    /**
     * Releases only a lock that is held, so calling it again, as stop() and onDestroy may, is
     * harmless.
     */
    private void wifiLockRelease() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private String getUserAgent() {
        // Built by ExoPlayer's Util from the app context and this class's simple name.
        return Util.getUserAgent(this, getClass().getSimpleName());
    }

    /**
     * Metodo per aggiornare la cover usando OkHttp asincrono
     */
    private void refreshCoverWithOkHttp() {
        // Without a station image URL there is nothing to fetch and no request is made.
        if (radioHttpImage == null || radioHttpImage.isEmpty()) {
            return;
        }

        Request request = new Request.Builder()
                .url(radioHttpImage)
                .build();

        // Asincrono: non blocca il main thread
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    byte[] imageData = response.body().bytes();
                    // decodeByteArray returns null for data it cannot decode, and in that case the
                    // previous cover stays.
                    Bitmap newCover = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

                    if (newCover != null) {
                        coverImage = newCover;

                        // Aggiorna notifica se il player non è idle
                        if (!"PlaybackStatus_IDLE".equals(status)) {
                            notificationManager.startNotify(status, strSongName, coverImage);
                            EventBus.getDefault().post(new Pair<>(strSongName, coverImage));
                        }


                    }
                }
                // Closing the response releases its connection on every path through this method.
                response.close();
            }
        });



    }

    /**
     * The stored streamUrl wins whenever the feed contains it; otherwise newUrl is kept, and only
     * an empty or null newUrl falls back to the first feed item. Example: feed [A, B], streamUrl
     * B, newUrl X plays B; streamUrl C plays X; streamUrl C with newUrl null plays A.
     */
    public void playStream (String newUrl) {
        RSSFeedUtils rssFeedUtils = RSSFeedUtils.getInstance();
        String curNewUrl = newUrl;
        if (rssFeedUtils != null &&
            rssFeedUtils.getRssFeedArrayList() != null &&
            !rssFeedUtils.getRssFeedArrayList().isEmpty()) {

            // Cerca l'elemento corrispondente allo stream corrente
            for (int i = 0; i < rssFeedUtils.getRssFeedArrayList().size(); i++) {
                if (rssFeedUtils.getRssFeedArrayList().get(i).getRadioStreamUrl().equals(streamUrl)) {
                    curNewUrl = rssFeedUtils.getRssFeedArrayList().get(i).getRadioStreamUrl();
                    break; // Interrompi il ciclo in caso di corrispondenza trovata
                }
            }
            // Se non ho trovato nulla andiamo avanti con il primo
            if (curNewUrl == null || curNewUrl.isEmpty()) {
                curNewUrl = rssFeedUtils.getRssFeedArrayList().get(0).getRadioStreamUrl();
            }
        }

        play(curNewUrl, radioHttpImage);
    }



    /**
     * Handed out by onBind; getService gives bound clients this service instance itself.
     */
    class LocalBinder extends Binder {
        RadioService getService() {
            return RadioService.this;
        }
    }

    /*---------------------------------------------
     * PHONE STATE Helper (handproof)
     ---------------------------------------------*/
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {

                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Acts only when status says PLAYING, so buffering or paused streams are left
                    // alone.
                    if (!isPlaying()) return;

                    onGoingCall = true;
                    Log.i("aaaaaaaaa", "unbind: 2");
                    stop();

                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // The idle branch reacts only after this listener's own ringing branch has set
                    // the flag.
                    if (!onGoingCall) return;

                    onGoingCall = false;

                    if (getStatus().equals("PlaybackStatus_PAUSED")) {
                        playOrPause(streamUrl, strAppName);
                    }

                    break;

            }
        }
    };

    // Listener per API 31+
    private class MyCallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        /**
         * From Android 12 a call pauses the player instead of stopping it, so the media stays
         * loaded for a quick resume after the call.
         */
        @Override
        public void onCallStateChanged(int state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("RadioService", "📞 Chiamata in corso → pausa radio");
                    // ExoPlayer's isPlaying needs READY, playWhenReady and no playback
                    // suppression, so a buffering player is not paused or marked.
                    if (exoPlayer != null && exoPlayer.isPlaying()) {
                        wasPlayingBeforeCall = true;
                        exoPlayer.pause();
                        try {
                            // Passing false leaves the notification in place while dropping
                            // foreground status; startForeground in the idle branch restores it.
                            stopForeground(false);
                        } catch (Exception e) {
                            Log.w("RadioService", "Errore nel fermare il foreground: " + e.getMessage());
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("RadioService", "📞 Fine chiamata → controllo se riprendere");

                    // Only a call that actually paused playback leads to a resume, and the flag is
                    // cleared before the 1500 ms delay so repeated idle events do not stack
                    // resumes.
                    if (wasPlayingBeforeCall) {
                        wasPlayingBeforeCall = false;

                        // Attendi 1.5 secondi prima di riprendere
                        postCallHandler.postDelayed(() -> {
                            Log.d("RadioService", "🎧 Riprendo la radio dopo la chiamata");

                            try {
                                // Ricostruisci la notifica e riporta il servizio in foreground
                                startForeground(1, new NotificationCompat.Builder(RadioService.this, MediaNotificationManager.CHANNEL_ID)
                                        .setContentTitle(strSongName != null ? strSongName : "In riproduzione")
                                        .setContentText(strAppName)
                                        .setSmallIcon(R.drawable.radio_logo)
                                        .setLargeIcon(coverImage)
                                        .setPriority(NotificationCompat.PRIORITY_LOW)
                                        .setOngoing(true)
                                        .build());

                                // Richiedi audio focus (con fallback se la richiesta non esiste)
                                int res;
                                if (audioFocusRequest != null) {
                                    res = audioManager.requestAudioFocus(audioFocusRequest);
                                } else {
                                    res = audioManager.requestAudioFocus(RadioService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                }

                                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                    Log.d("RadioService", "✅ AudioFocus concesso → riprendo player");
                                    // The player takes focus on its own when it plays; were the
                                    // service still holding it, that loss would pause the player.
                                    audioManager.abandonAudioFocusRequest(audioFocusRequest);

                                    if (exoPlayer == null) {
                                        initExoPlayer();
                                        play(streamUrl, radioHttpImage);
                                    } else {
                                        // A player released to idle since the pause needs its
                                        // media item set and prepared again before play can start
                                        // it.
                                        if (exoPlayer.getPlaybackState() == Player.STATE_IDLE) {
                                            exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(streamUrl)));
                                            exoPlayer.prepare();
                                        }
                                        exoPlayer.setPlayWhenReady(true);
                                        exoPlayer.play();
                                    }
                                } else {
                                    Log.w("RadioService", "⚠️ AudioFocus non concesso → ritento tra 1s");
                                    // Il nuovo tentativo deve sapere che la riproduzione era attiva
                                    wasPlayingBeforeCall = true;
                                    // Re-entering the idle branch posts another 1.5 s attempt, so
                                    // with this 1 s delay each retry after a denial comes about
                                    // 2.5 s after the previous one.
                                    postCallHandler.postDelayed(() -> onCallStateChanged(TelephonyManager.CALL_STATE_IDLE), 1000);
                                }
                            } catch (Exception e) {
                                Log.e("RadioService", "❌ Errore durante la ripresa dopo chiamata", e);
                            }
                        }, 1500);
                    }
                    break;

            }
        }
    }


}
