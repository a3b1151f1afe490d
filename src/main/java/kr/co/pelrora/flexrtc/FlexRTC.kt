/*
 * Runs a one-to-one WebRTC call whose signalling goes over a WebSocket. Builder.build
 * authenticates over REST off the main thread, creates the client and copies in views, audio
 * settings and callbacks; connect then opens the socket. Every socket message passes through
 * handleWebSocketMessage. An AUTH reply starts the keep-alive timer and builds the factory, the
 * peer connection, the audio track and the first camera track. START_OFFER, OFFER, ANSWER and ICE
 * drive the offer/answer exchange, and remote candidates are buffered until a remote description
 * is set. Local video comes from a camera or screen capturer whose track feeds localVideoSink,
 * remote tracks arrive through the connection observer, and teardown is queued on a single-thread
 * executor.
 */
package kr.co.pelrora.flexrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Looper
import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import kr.co.pelrora.flexrtc.model.CameraType
import kr.co.pelrora.flexrtc.model.ChannelInfo
import kr.co.pelrora.flexrtc.model.ConnectionState
import kr.co.pelrora.flexrtc.model.ConnectionType
import kr.co.pelrora.flexrtc.model.FlexRTCError
import kr.co.pelrora.flexrtc.model.FlexRTCException
import kr.co.pelrora.flexrtc.model.VideoResolution
import kr.co.pelrora.flexrtc.network.retrofit.RetrofitClient
import kr.co.pelrora.flexrtc.network.websocket.FlexRTCMessageType
import kr.co.pelrora.flexrtc.service.VideoCallService
import kr.co.pelrora.flexrtc.util.ProxyVideoSink
import org.appspot.apprtc.AppRTCAudioManager
import org.appspot.apprtc.util.AppRTCUtils
import org.java_websocket.client.WebSocketClient
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.voiceengine.WebRtcAudioUtils

/**
 * Instances come only from Builder.build, which authenticates before returning the client.
 * Construction finds the camera names in init and also creates the audio device module and the
 * REST client as field initializers.
 */
class FlexRTC private constructor(
    internal val context: Context,
    internal val accessToken: String,
    internal val eglBase: EglBase,
    internal val id: String,
    private var wsUrl: String?,
    private var restUrl: String?,
    private var turnUrl: String?,
) {
    companion object {
        private const val TAG = "FlexRTC"
        /**
         * Field-trial strings take the Name/Group/ form and are joined by plain concatenation, so
         * each one has to end with a slash. initPeerconnection passes VIDEO_FLEXFEC_FIELDTRIAL
         * followed by DISABLE_WEBRTC_AGC_FIELDTRIAL.
         */
        private const val VIDEO_FLEXFEC_FIELDTRIAL = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/"
        private const val VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/"
        private const val DISABLE_WEBRTC_AGC_FIELDTRIAL = "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/"
    }

    /**
     * These are the size and rate asked of the camera in startCapture. localVideoSource then
     * adapts the frames to captureVideoResolution and captureVideoFps, so the capture format and
     * the sent format can differ.
     */
    private var cameraResolution = VideoResolution.FHD
    private var cameraFps = 30

    /**
     * Applies only to the camera source through adaptOutputFormat. Screen capture reads the
     * capture values once, when it starts, and later changes do not reach it. Nothing is adapted
     * while localVideoSource is null, which is the case before AUTH.
     */
    var captureVideoResolution = VideoResolution.FHD
        set(value) {
            runOnUiThread {
                Log.d(TAG, "captureVideoResolution $captureVideoResolution")
                localVideoSource?.adaptOutputFormat(captureVideoResolution.width, captureVideoResolution.height, captureVideoFps)
            }
            field = value
        }

    var captureVideoFps = 30
        set(value) {
            field = value
            runOnUiThread {
                Log.d(TAG, "captureVideoFps $captureVideoFps")
                localVideoSource?.adaptOutputFormat(captureVideoResolution.width, captureVideoResolution.height, captureVideoFps)
            }
        }

    /**
     * The default is 1000 * 1000 * 1000 = 1,000,000,000 bps. setBitrate(null, null, max) leaves
     * the minimum and start bitrates unchanged and sets only the maximum. It has no effect while
     * peerConnection is null.
     */
    var captureVideoMaxBitrateBps = 1000 * 1000 * 1000
        set(value) {
            field = value
            runOnUiThread {
                Log.d(TAG, "captureVideoMaxBitrateBps $captureVideoMaxBitrateBps")
                peerConnection?.setBitrate(null, null, captureVideoMaxBitrateBps)
            }
        }

    /**
     * With a single thread, queued release tasks run one at a time in the order they were
     * submitted. Builder shuts the executor down when auth fails.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Falls back to Config.REST_URL when no restUrl was given. The base URL is fixed at
     * construction.
     */
    private val retrofitClient: RetrofitClient = RetrofitClient(restUrl ?: Config.REST_URL)

    private var keepAliveTimer: Timer? = null

    /**
     * Builder copies these in. onMessageCallback receives the data of each MESSAGE from the
     * socket. onErrorCallback is called on a camera switch error, on a SCREEN request made through
     * changeCamera, and when screen capture stops while isCapturing is true.
     */
    var onMessageCallback: ((String)->Unit)? = null
    var onSuccessCallback: (()->Unit)? = null
    var onErrorCallback: ((FlexRTCError,String)->Unit)? = null
    var onStatusChangeCallback: ((ConnectionState)->Unit)? = null
    var onCameraChangeCallback: ((CameraType)->Unit)? = null
    /**
     * Builder sets this before connect. createPeerConnection reads it on AUTH: TURN adds the TURN
     * server and limits ICE to relayed candidates.
     */
    var connectionType: ConnectionType? = null
        private set

    /**
     * Only connect sets it, and it stores the id even when it then returns early for an open
     * socket.
     */
    var channelId: String? = null
        private set

    /**
     * 카메라 타입
     */
    var cameraType: CameraType by CameraTypeObserver(CameraType.NONE, this)
        /**
         * Set by getCameraCapturer and getScreenCapturer when a capturer is created, by a finished
         * camera switch, and by Builder from getValidCamera. A switch error leaves it unchanged.
         */
        private set

    /**
     * 연결 상태
     */
    var connectionState: ConnectionState by ConnectionStateObserver(ConnectionState.NONE, this)
        /**
         * Set to INITIALIZED by initPeerconnection, to CONNECTED by onAddStream, and to
         * DISCONNECTED by disconnect or a DISCONNECT message. The setter is internal, so code
         * elsewhere in the module can change it too.
         */
        internal set

    /**
     * WebSocket Client
     */
    internal var webSocket: WebSocketClient? = null
    /**
     * WebRTC PeerConnection
     */
    internal var peerConnection: PeerConnection? = null
    /**
     * WebRTC PeerConnectionFactory
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null

    /**
     * RTC Offer/Answer 생성시 사용
     */
    private val sdpMediaConstraints: MediaConstraints by lazy {
        // Built on first use, which is the first createOffer or createAnswer.
        SdpMediaConstraintsFactory()
    }
    /**
     * Created once per instance at construction, before any factory exists. initPeerconnection
     * hands it to the factory builder, and stopAudio releases it.
     */
    private var adm: AudioDeviceModule? = createAudioDeviceModule()
    /**
     * Created on the UI thread in initPeerconnection with speakerphone as the default device.
     * stopAudio passes this client to StopAudioAction on the UI thread.
     */
    internal var audioManager: AppRTCAudioManager? = null

    /**
     * 카메라 정보
     */
    private var cameraFront: String? = null
    /**
     * checkCamera fills these with the first front-facing and first back-facing device names; each
     * stays null when no such camera exists. getCameraCapturer uses them, and so does switchCamera
     * as the target device name.
     */
    private var cameraRear: String? = null
    /**
     * A one-element list holding this client's id, passed to every addTrack call. The local audio
     * and video tracks are therefore labelled with the same stream id.
     */
    private val mediaStreamLabels = arrayListOf(id)

    /**
     * 송신 RTC Video Track
     */
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * True from the moment initCam or startScreenCapture creates a capturer until stopCapturer
     * runs. The MediaProjection onStop callback reads it to decide whether a stop is reported as
     * an error.
     */
    internal var isCapturing = false
    /**
     * Camera capture uses localVideoSource and screen capture uses screenVideoSource. Both start
     * paths call stopCapturer first, so at most one of the two is non-null at a time.
     */
    private var localVideoSource: VideoSource? = null
    private var screenVideoSource: VideoSource? = null
    /**
     * Holds either a camera capturer or a ScreenCapturerAndroid. _changeCamera casts it to
     * CameraVideoCapturer, so a switch is attempted only while a camera is active.
     */
    private var localCameraCapturer: VideoCapturer? = null
    /**
     * The localView setter makes the view its target. getLocalFps reads its fps, and each new
     * local video track adds it as a sink.
     */
    private val localVideoSink = ProxyVideoSink()
    private var localVideoTrack: VideoTrack? = null
    /**
     * 송신 RTC Audio Track
     */
    private var localAudioTrack: AudioTrack? = null
    /**
     * This is the RtpSender that addTrack returned for the current video track. stopCapturer
     * removes it from the connection so the next capturer can add a fresh track.
     */
    private var localSender: RtpSender? = null
    /**
     * Each local candidate is appended here as it is sent to the signalling server.
     */
    private val localIceCandidate = ArrayList<IceCandidate>()

    /**
     * 수신 RTC Video Track
     */
    private var remoteVideoTrack: VideoTrack? = null
    /**
     * 수신 RTC Audio Track
     */
    private var remoteAudioTrack: AudioTrack? = null
    /**
     * Receives frames from whichever remote video track applyRemoteVideoTrack attached last. The
     * remoteView setter makes the view its target, and getRemoteFps reads its fps.
     */
    private val remoteVideoSink = ProxyVideoSink()

    /**
     * Remote Ice Candidate
     * Local SDP 전송 이후 Remote SDP획득 전 까지 Buffering 함
     * Remote SDP 획득 후 Local에 Remote SDP 적용 시 addCandidate 함
     */
    private val remoteIceCandidate = ArrayList<IceCandidate>()

    /**
     * Remote Stream Hash Map
     */
    private val remoteStreams = HashMap<String, MediaStream>()

    /**
     * 로컬 화면 View Renderer
     */
    var localView: SurfaceViewRenderer? = null
        set(value) {
            // The view being replaced is handed to LocalViewReleaseAction inside justTry before
            // the new view is set up. Setting null only releases the old view.
            field?.let { view ->
                justTry {
                    LocalViewReleaseAction(view).invoke()
                }
            }

            // Setup runs inside View.post, on the UI thread after the current message. init uses
            // the shared eglBase context, the same one given to the encoder and decoder factories.
            // The view becomes the sink target only after it is initialised.
            value?.let { view ->
                view.post {
                    view.clearImage()
                    view.init(eglBase.eglBaseContext, null)
                    view.disableFpsReduction()
                    localVideoSink.setTarget(view)
                }
            }

            // Assigned right away, while the post block above runs later.
            field = value
        }

    /**
     * 마이크 사용 여부
     */
    var mic: Boolean
        get() {
            // This reads false until an audio track exists. A value set before then is kept in
            // micTmp, and initPeerconnection applies it to the new track.
            return localAudioTrack?.enabled() ?: false
        }
        set(value) {
            // micTmp keeps the requested state even with no track, so initPeerconnection can apply
            // it to the audio track it creates on AUTH.
            localAudioTrack?.setEnabled(value)
            micTmp = value
        }
    private var micTmp: Boolean = true

    /**
     * Applied to the current local track here, and to the track created in initPeerconnection. The
     * default is 1.0.
     */
    var micVolume = 1.0
        set(value) {
            field = value
            localAudioTrack?.setVolume(micVolume)
        }

    /**
     * Applied to the current remote track here, and by applyRemoteAudioTrack to any later remote
     * track.
     */
    var speakerVolume = 1.0
        set(value) {
            field = value
            remoteAudioTrack?.setVolume(speakerVolume)
        }

    /**
     * 스피커 사용 여부
     */
    var speaker: Boolean
        get() {
            // Unlike mic, this falls back to the stored value. Before a remote track exists,
            // setting speaker = true makes it read true.
            return remoteAudioTrack?.enabled() ?: speakerTmp
        }
        set(value) {
            remoteAudioTrack?.setEnabled(value)
            speakerTmp = value
        }
    /**
     * The Builder's speaker default of true overwrites this false default during build.
     */
    private var speakerTmp: Boolean = false

    /**
     * 원격 화면 View Renderer
     */
    var remoteView: SurfaceViewRenderer? = null
        set(value) {
            field?.let { view ->
                justTry {
                    RemoteViewReleaseAction(view).invoke()
                }
            }
            field = value
            value?.let { view ->
                view.post {
                    view.clearImage()
                    view.init(eglBase.eglBaseContext, null)
                    view.disableFpsReduction()
                    remoteVideoSink.setTarget(view)
                }
            }
        }

    private var localFps: Int = 0
    private var remoteFps: Int = 0

    /**
     * Runs during construction, so cameraFront and cameraRear are known before any capturer is
     * requested.
     */
    init {
        checkCamera(context)
    }

    /**
     * 현재 송신 FPS
     */
    fun getLocalFps(): Int {
        // Reflects frames passing through localVideoSink, which gets frames from camera or screen
        // capture alike.
        return localVideoSink.fps
    }

    /**
     * 현재 수신 FPS
     */
    fun getRemoteFps(): Int {
        return remoteVideoSink.fps
    }

    /**
     * The channel id is stored first. An existing socket that is not closed (open or still
     * connecting) causes an early return. With no socket, or a closed one, a new socket is created
     * and connected.
     */
    fun connect(channelId: String) {
        this.channelId = channelId
        webSocket?.let {socket ->
            if (!socket.isClosed) {
                return
            }
        }
        webSocketConnect()
    }

    /**
     * The state changes before teardown is queued. release returns at once, and the teardown runs
     * later on the executor.
     */
    fun disconnect() {
        connectionState = ConnectionState.DISCONNECTED
        release()
    }

    /**
     * execute() is synchronous and blocks the calling thread, so this cannot run on the Android
     * main thread. A null body, as with a non-2xx reply, gives an empty list; a network failure
     * throws.
     */
    fun getChannelList(): List<ChannelInfo> {
        return retrofitClient.service.channelList(accessToken).execute().body() ?: arrayListOf()
    }

    /**
     * Throws NETWORK when there is no socket or it is closed. Once wrapped as a MESSAGE action,
     * send errors are only logged by sendData.
     */
    fun sendMessage(message: String) {
        webSocket?.let {
            if (!it.isClosed) {
                sendData(FlexRTCMessageType.MESSAGE, message)
            } else {
                throw FlexRTCException(FlexRTCError.NETWORK, "Websocket not connected")
            }
        } ?: throw FlexRTCException(FlexRTCError.NETWORK, "Websocket not connected")
    }

    /**
     * SCREEN is rejected here because screen capture needs a MediaProjection result intent. The
     * rejection is reported through onErrorCallback and is not thrown.
     */
    fun changeCamera(cameraType: CameraType) {
        if (cameraType == CameraType.SCREEN) {
            val message = "changeCamera to Screen must call by changeCameraToScreen function."
            Log.e(TAG, message)
            onErrorCallback?.invoke(FlexRTCError.CAMERA, message)
        } else {
            _changeCamera(cameraType, null)
        }
    }

    @Deprecated("use changeCamera(CameraType.FRONT)", ReplaceWith("changeCamera(CameraType.FRONT)", "kr.co.pelrora.flexrtc.model.CameraType"))
    fun changeCameraToFront() {
        changeCamera(CameraType.FRONT)
    }

    @Deprecated("use changeCamera(CameraType.REAR)", ReplaceWith("changeCamera(CameraType.REAR)", "kr.co.pelrora.flexrtc.model.CameraType"))
    fun changeCameraToRear() {
        changeCamera(CameraType.REAR)
    }

    /**
     * The intent is the permission result data that ScreenCapturerAndroid needs in order to create
     * the MediaProjection.
     */
    fun changeCameraToScreen(mediaProjectionIntent: Intent) {
        _changeCamera(CameraType.SCREEN, mediaProjectionIntent)
    }

    /**
     * Only queues ReleaseRunnable on the single-thread executor and returns at once.
     */
    fun release() {
        Log.d(TAG, "release")
        executor.execute(ReleaseRunnable(this))
    }

    /**
     * Called on each AUTH reply. The order matters: the factory is initialised and built with adm,
     * then the peer connection is created using connectionType and turnUrl, then the audio track,
     * then initCam. initCam needs both the factory and the peer connection. INITIALIZED is set
     * last.
     */
    private fun initPeerconnection() {
        val initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
            .setFieldTrials(
                VIDEO_FLEXFEC_FIELDTRIAL
                        +DISABLE_WEBRTC_AGC_FIELDTRIAL
            )
            .setEnableInternalTracer(true)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(initializationOptions)
        val options = PeerConnectionFactory.Options()

        // The two true arguments of DefaultVideoEncoderFactory enable the Intel VP8 hardware
        // encoder and the H.264 High profile. Both the encoder and decoder factories share
        // eglBase's context for texture frames.
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setOptions(options)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true,true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()

        peerConnectionFactory?.let {
            peerConnection = createPeerConnection(it)
            // A track set with mic false before AUTH starts disabled, because micTmp holds that
            // value. It joins the same stream label that the video track uses.
            localAudioTrack = it.createAudioTrack("local", it.createAudioSource(MediaConstraints()))
            localAudioTrack!!.setEnabled(micTmp)
            localAudioTrack!!.setVolume(micVolume)
            peerConnection?.addTrack(localAudioTrack, mediaStreamLabels)
        }
        // Uses cameraType as Builder validated it. If that value is SCREEN or NONE,
        // getCameraCapturer throws CAMERA, and the catch in handleWebSocketMessage logs it after
        // the audio track is already added.
        initCam(cameraType)

        // AppRTCAudioManager is created and started on the UI thread, with speakerphone as the
        // default output.
        runOnUiThread {
            audioManager = AppRTCAudioManager.create(context).apply {
                start(NoOpAudioManagerEvents)
                setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE)
            }
        }

        connectionState = ConnectionState.INITIALIZED
    }

    /**
     * WebSocket 연결
     */
    private fun webSocketConnect() {
        // An unparsable URL leaves uri null, and that null is still handed to FlexRTCWebSocketClient.
        var uri: URI? = null
        try {
            uri = URI(wsUrl ?: Config.WEB_SOCKET_URL)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Each call creates a new client that replaces the previous reference; connect reaches
        // this only when no socket exists or the existing one is closed.
        webSocket = FlexRTCWebSocketClient(this, uri)

        webSocket?.connect()
    }

    /**
     * Three cases. FRONT to REAR, or the reverse, switches the running capturer to the other
     * device name and keeps the same track. A SCREEN request goes to initScreen. Leaving SCREEN
     * for a camera rebuilds capture through initCam. In the switch case, cameraType changes only
     * in onCameraSwitchDone.
     */
    private fun _changeCamera(cameraType: CameraType, mediaProjectionIntent: Intent?) {
        //카메라와 카메라는 바로 변환 가능
        if (this.cameraType != CameraType.SCREEN && cameraType != CameraType.SCREEN) {
            (localCameraCapturer as? CameraVideoCapturer)?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    this@FlexRTC.cameraType = cameraType
                    Log.d(TAG, "onCameraSwitchDone $isFrontCamera")
                }

                override fun onCameraSwitchError(errorDescription: String?) {
                    Log.e(TAG, "onCameraSwitchError $errorDescription")
                    onErrorCallback?.invoke(FlexRTCError.CAMERA, "onCameraSwitchError $errorDescription")
                }
            }, if (cameraType == CameraType.FRONT) cameraFront else cameraRear)
        } else if (cameraType == CameraType.SCREEN) {
            // Only changeCameraToScreen reaches this branch with SCREEN, and it always passes an
            // intent.
            initScreen(mediaProjectionIntent!!)
        } else {
            initCam(cameraType)
        }
    }

    /**
     * Stopping the audio manager is posted to the UI thread. The local track is disposed and
     * cleared, then adm is released; each step is wrapped in justTry. Builder calls this when auth
     * fails.
     */
    internal fun stopAudio() {
        runOnUiThread(StopAudioAction(this))
        justTry {
            localAudioTrack?.dispose()
        }
        localAudioTrack = null
        justTry {
            adm?.release()
        }
    }

    /**
     * isCapturing is cleared first, so the projection stop that stopping a screen capturer causes
     * is only logged. The capturer is stopped before its SurfaceTextureHelper is disposed, because
     * it delivers frames through that helper, and before the video track and sources it fed are
     * removed from the connection and disposed.
     */
    internal fun stopCapturer() {
        isCapturing = false
        localCameraCapturer?.stopCapture()
        localCameraCapturer = null

        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null

        localSender?.let { peerConnection?.removeTrack(it) }
        localSender = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        localVideoSource?.dispose()
        localVideoSource = null
        screenVideoSource?.dispose()
        screenVideoSource = null
    }

    /**
     * Data is added as a JSON string value, so structured payloads go out escaped. For example, an
     * ICE candidate is sent as {"action":"ICE","data":"{\"sdp\":...}"}. Nothing is sent while
     * webSocket is null, and exceptions are only printed.
     */
    internal fun sendData(action: FlexRTCMessageType, dataStr: String) {
        try {
            val json = JsonObject().apply {
                addProperty("action", action.name)
                addProperty("data", dataStr)
            }
            val message = json.toString()
            Log.d(TAG, "sendData $message")
            webSocket?.send(message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Here the data is nested as a JSON element rather than as a string, so the receiver gets an
     * object and not escaped text.
     */
    internal fun sendData(action: FlexRTCMessageType, data: JsonElement) {
        try {
            val json = JsonObject().apply {
                addProperty("action", action.name)
                add("data", data)
            }
            val message = json.toString()
            Log.d(TAG, "sendData $message")
            webSocket?.send(message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * JSONObject(message) sits outside any try, so text that is not JSON throws to the caller. An
     * unknown or missing action leaves action null and ends in the log branch. For
     * {"action":"START_OFFER"}, action is parsed, getString("data") throws, data stays null, and
     * createOffer still runs.
     */
    internal fun handleWebSocketMessage(message: String) {
        Log.d(TAG, "onMessage $message")
        val json = JSONObject(message)
        var action: FlexRTCMessageType? = null
        var data: String? = null
        try {
            action = FlexRTCMessageType.valueOf(json.getString("action"))
            data = json.getString("data")
        } catch (e: Exception) { }

        try {
            when(action) {
                // The data string is parsed as a JSON object and converted by toSdp. A null result
                // throws at !!, and the outer catch prints it.
                FlexRTCMessageType.OFFER,
                FlexRTCMessageType.ANSWER -> {
                    data?.let {sdpStr ->
                        val dataJson = JsonParser.parseString(sdpStr).asJsonObject
                        val sdp = dataJson.toSdp()!!
                        applyRemoteOfferAnswer(sdp)
                    }
                }
                FlexRTCMessageType.ICE -> {
                    // A missing data field throws at !! here, and the outer catch prints it.
                    addIceCandidate(data!!)
                }
                // The data is the stream id to remove. The state goes to DISCONNECTED, and nothing
                // is released here.
                FlexRTCMessageType.DISCONNECT -> {
                    data?.let {
                        removeStream(it)
                        Log.d(TAG, "$it disconnected")
                        connectionState = ConnectionState.DISCONNECTED
                    }
                }
                FlexRTCMessageType.MESSAGE -> {
                    onMessageCallback?.invoke(data!!)
                }
                // The server tells this side to make the offer; the other side answers through the
                // ANSWER branch.
                FlexRTCMessageType.START_OFFER -> {
                    createOffer()
                }
                // The keep-alive timer starts even when data is null, but only a non-null data
                // builds the peer connection. A reply without a turnUrl keeps the current one.
                FlexRTCMessageType.AUTH -> {
                    setKeepAliveTimer()
                    data?.let {
                        val dataJson = JsonParser.parseString(it).asJsonObject
                        val res = dataJson.toAuthRes()
                        this.turnUrl = res?.turnUrl ?: turnUrl
                        initPeerconnection()
                    }
                }
                else -> {
                    Log.e(TAG, "unknown message $message")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Candidates that arrive before a remote description is set are buffered, and
     * applyRemoteOfferAnswer flushes them. A null result from toIce drops the candidate.
     */
    private fun addIceCandidate(iceStr: String) {
        val json = JsonParser.parseString(iceStr).asJsonObject
        json.toIce()?.let {
            if (peerConnection?.remoteDescription != null) {
                peerConnection?.addIceCandidate(it)
            } else {
                remoteIceCandidate.add(it)
            }
        }
    }

    /**
     * A synchronous REST call that build makes off the main thread. It returns the success flag
     * together with getBodyStr of the response.
     */
    private fun auth(accessToken: String): Pair<Boolean, String> {
        val res = retrofitClient.service.auth(accessToken).execute()
        return Pair(res.isSuccessful, res.getBodyStr())
    }

    /**
     * The local cameraFront and cameraRear variables shadow the fields, so only the returned type
     * matters. SCREEN is always appended last. With only a back camera and FRONT requested, the
     * list is [REAR, SCREEN], FRONT is not found, and REAR is returned. With no camera at all,
     * SCREEN is returned.
     */
    private fun getValidCamera(context: Context, cameraType: CameraType): CameraType {
        val cam = Camera2Enumerator(context)
        val camNames = cam.deviceNames
        var cameraFront = ""
        var cameraRear = ""
        val cameraList = ArrayList<CameraType>()
        for (name in camNames) {
            if (cam.isFrontFacing(name) && cameraFront.isEmpty()) {
                cameraFront = name
                cameraList.add(CameraType.FRONT)
                Log.d(TAG, "front camera : $name")
            } else if (cam.isBackFacing(name) && cameraRear.isEmpty()) {
                cameraRear = name
                cameraList.add(CameraType.REAR)
                Log.d(TAG, "rear camera : $name")
            }
        }
        cameraList.add(CameraType.SCREEN)
        if (cameraList.size == 0) {
            throw FlexRTCException(FlexRTCError.CAMERA, "Camera not found")
        } else {
            val validCamera = cameraList.find {
                it == cameraType
            }
            return if (validCamera == null) {
                val newCameraType = cameraList[0]
                Log.w(TAG, "Camera ${cameraType.name} not found. ${newCameraType} will use")
                newCameraType
            } else {
                Log.d(TAG, "valid camera : $cameraType")
                cameraType
            }
        }
    }

    /**
     * Keeps the first device of each facing. A device that is neither front- nor back-facing is
     * ignored.
     */
    private fun checkCamera(context: Context) {
        val cam = Camera2Enumerator(context)
        val camNames = cam.deviceNames
        for (name in camNames) {
            if (cam.isFrontFacing(name) && cameraFront == null) {
                cameraFront = name
            } else if (cam.isBackFacing(name) && cameraRear == null) {
                cameraRear = name
            }
        }
    }

    /**
     * PeerConnection 생성
     */
    private fun createPeerConnection(peerConnectionFactory: PeerConnectionFactory): PeerConnection {
        // RELAY limits ICE to relayed candidates, so media flows through a TURN server; it is set
        // only for ConnectionType.TURN, which adds that server, and other types gather all
        // candidates. MAXBUNDLE with RTCP mux REQUIRE puts all media and RTCP on one transport.
        // GATHER_CONTINUALLY keeps gathering candidates after network changes.
        val rtcConfig = PeerConnection.RTCConfiguration(emptyList())
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcConfig.iceTransportsType = if (connectionType == ConnectionType.TURN) PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        // ECDSA is the key type for the DTLS certificate, and DTLS-SRTP keys the media encryption.
        // Unified Plan gives each addTrack its own transceiver.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA
        rtcConfig.enableDtlsSrtp = true
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN

        // All four STUN URLs form a single IceServer entry. They are used whatever the
        // connectionType, though RELAY discards the server-reflexive candidates they produce.
        val iceServers = arrayListOf(
            PeerConnection.IceServer.builder(arrayListOf(
                "stun:stun.l.google.com:19302",
                "stun:stun1.l.google.com:19302",
                "stun:stun2.l.google.com:19302",
                "stun:stun3.l.google.com:19302",
            )).createIceServer())

        Log.d(TAG, "connectionType: $connectionType, turnUrl $turnUrl")
        if (connectionType == ConnectionType.TURN) {
            // Both the username and the password are the access token. turnUrl comes from Builder,
            // or from Config.TURN_URL, unless an AUTH reply replaced it.
            val turnServer = PeerConnection.IceServer.builder(turnUrl)
                .setUsername(accessToken)
                .setPassword(accessToken)
                .createIceServer()
            iceServers.add(turnServer)
        }
        rtcConfig.iceServers = iceServers

        // The !! throws when the factory returns no connection. Most callbacks only log;
        // candidates, added streams and added tracks are the ones acted on.
        return peerConnectionFactory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {
                Log.d(TAG, "onSignalingChange")
            }

            override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState?) {
                Log.d(TAG, "onIceConnectionChange")
            }

            override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                Log.d(TAG, "onStandardizedIceConnectionChange")
                super.onStandardizedIceConnectionChange(newState)
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                Log.d(TAG, "onConnectionChange")
                super.onConnectionChange(newState)
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
                Log.d(TAG, "onIceConnectionReceivingChange")
            }

            override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState?) {
                Log.d(TAG, "onIceGatheringChange")
            }

            // Each candidate is sent at once as an ICE message, without waiting for gathering to
            // finish.
            override fun onIceCandidate(candidate: IceCandidate) {
                Log.d(TAG, "onIceCandidate")

                Log.d(TAG, "ㄴ url ${candidate.serverUrl}")
                Log.d(TAG, "ㄴ sdp ${candidate.sdp}")
                Log.d(TAG, "ㄴ sdpMLineIndex ${candidate.sdpMLineIndex}")
                Log.d(TAG, "ㄴ sdpMid ${candidate.sdpMid}")

                localIceCandidate.add(candidate)
                sendData(FlexRTCMessageType.ICE, candidate.toJson().toString())
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
                Log.d(TAG, "onIceCandidatesRemoved")
            }

            override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
                super.onSelectedCandidatePairChanged(event)
            }

            // The stream is recorded by id so a later DISCONNECT carrying that id can detach it.
            // The first stream sets CONNECTED.
            override fun onAddStream(stream: MediaStream?) {
                stream?.let {
                    remoteStreams[it.id] = it
                    connectionState = ConnectionState.CONNECTED
                    Log.d(TAG, "onAddStream ${stream.id}")
                }
            }

            override fun onRemoveStream(stream: MediaStream?) {
                stream?.let {
                    Log.d(TAG, "onRemoveStream ${it.id}")
                }
            }

            override fun onDataChannel(dataChannel: DataChannel?) {
                Log.d(TAG, "onDataChannel")
            }

            override fun onRenegotiationNeeded() {
                Log.d(TAG, "onRenegotiationNeeded")
            }

            // A track is routed only when its id equals receiver.id(). A later remote video or
            // audio track replaces the earlier one in the fields.
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                receiver?.also {
                    val newTrackId = it.id()
                    Log.d(TAG, "onAddTrack $newTrackId")
                    streams?.forEach { stream ->
                        stream.videoTracks.forEach { video ->
                            if (video.id() == newTrackId) {
                                Log.d(TAG, "onAddTrack on stream ${stream.id} video ${video.id()}")
                                applyRemoteVideoTrack(video)
                            }
                        }
                        stream.audioTracks.forEach { audio ->
                            if (audio.id() == newTrackId) {
                                Log.d(TAG, "onAddTrack on stream ${stream.id} audio ${audio.id()}")
                                applyRemoteAudioTrack(audio)
                            }
                        }
                    }
                }
            }

            override fun onTrack(transceiver: RtpTransceiver?) {
                super.onTrack(transceiver)
            }
        })!!
    }

    /**
     * The sink is moved from the old track to the new one, so only one remote track feeds
     * remoteView.
     */
    private fun applyRemoteVideoTrack(track: VideoTrack) {
        remoteVideoTrack?.removeSink(remoteVideoSink)
        remoteVideoTrack = track
        track.addSink(remoteVideoSink)
    }

    /**
     * Applies the stored speaker state and volume, so settings made before the track arrived take
     * effect.
     */
    private fun applyRemoteAudioTrack(track: AudioTrack) {
        remoteAudioTrack = track
        track.setEnabled(speakerTmp)
        track.setVolume(speakerVolume)
    }

    /**
     * Only streams recorded by onAddStream can be removed, and an unknown id does nothing. Video
     * tracks lose the sink and audio tracks are disabled; none of them is disposed.
     */
    private fun removeStream(streamId: String) {
        Log.d(TAG, "removeStream $streamId remove. in ${remoteStreams.size} ")
        remoteStreams.remove(streamId)?.let { stream ->
            justTry {
                stream.videoTracks.forEach { video ->
                    video.removeSink(remoteVideoSink)
                }
                stream.audioTracks.forEach { audio ->
                    audio.setEnabled(false)
                }
            }
        }
    }

    /**
     * Any running capture is torn down first. adaptOutputFormat is set before startCapture, so the
     * first frames already use the capture format. The camera runs at cameraResolution and
     * cameraFps while the source adapts to captureVideoResolution and captureVideoFps.
     */
    private fun initCam(cameraType: CameraType) {
        stopCapturer()
        localCameraCapturer = getCameraCapturer(cameraType)
        isCapturing = true
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)

        // The !! throws when this runs before initPeerconnection, for example when leaving SCREEN
        // for a camera before AUTH.
        peerConnectionFactory!!.also { pcf ->
            localVideoSource = pcf.createVideoSource(localCameraCapturer!!.isScreencast)
            localCameraCapturer?.initialize(surfaceTextureHelper, context, localVideoSource!!.capturerObserver)
            localVideoSource?.adaptOutputFormat(captureVideoResolution.width, captureVideoResolution.height, captureVideoFps)
            localCameraCapturer?.startCapture(cameraResolution.width, cameraResolution.height, cameraFps)
            localVideoTrack = pcf.createVideoTrack("local", localVideoSource)
            localVideoTrack?.addSink(localVideoSink)
            localSender = peerConnection?.addTrack(localVideoTrack, mediaStreamLabels)
            // A new track on a live connection needs a new offer. Before the connection is up, the
            // track is carried by the first negotiation.
            if (peerConnection?.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) {
                createOffer()
            }
        }
    }

    /**
     * Capture waits for VideoCallService. When it is not running, the observer starts capture once
     * it is called with true, then returns the state it received, and the service is started. When
     * it is already running, capture starts at once.
     */
    private fun initScreen(mediaProjectionIntent: Intent) {
        if (!VideoCallService.isRun) {
            VideoCallService.untilStateObserver {
                if (it) {
                    startScreenCapture(mediaProjectionIntent)
                }
                it
            }
            VideoCallService.start(context)
        } else {
            startScreenCapture(mediaProjectionIntent)
        }
    }

    /**
     * The video source here is kept in screenVideoSource, not in localVideoSource, so the
     * captureVideo* setters do not adapt it. Capture starts directly at
     * captureVideoResolution/captureVideoFps.
     */
    private fun startScreenCapture(mediaProjectionIntent: Intent) {
        stopCapturer()
        localCameraCapturer = getScreenCapturer(mediaProjectionIntent)
        isCapturing = true
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)

        peerConnectionFactory!!.also { pcf ->
            screenVideoSource = pcf.createVideoSource(localCameraCapturer!!.isScreencast)
            localCameraCapturer?.initialize(surfaceTextureHelper, context, screenVideoSource!!.capturerObserver)
            localCameraCapturer?.startCapture(captureVideoResolution.width, captureVideoResolution.height, captureVideoFps)
            localVideoTrack = pcf.createVideoTrack("local", screenVideoSource)
            localVideoTrack?.addSink(localVideoSink)
            localSender = peerConnection?.addTrack(localVideoTrack, mediaStreamLabels)
            if (peerConnection?.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) {
                createOffer()
            }
        }
    }

    /**
     * cameraType becomes SCREEN as soon as the capturer is created, before capture starts. In
     * onStop, isCapturing true means the projection ended while in use, and it is reported as an
     * error. stopCapturer clears the flag first, so its own stop is only logged.
     */
    private fun getScreenCapturer(mediaProjectionIntent: Intent): VideoCapturer {
        cameraType = CameraType.SCREEN
        return ScreenCapturerAndroid(mediaProjectionIntent, object : MediaProjection.Callback() {
            override fun onStop() {
                val message = "화면 녹화가 ${if(isCapturing) "사용자에 의해" else "외부에 의해"} 종료되었습니다. Service State : ${VideoCallService.isRun}, CaptureState : $isCapturing"
                if (isCapturing) {
                    Log.e(TAG, message)
                    onErrorCallback?.invoke(FlexRTCError.SCREEN_CAPTURE, message)
                } else {
                    Log.d(TAG, message)
                }
                super.onStop()
            }
        })
    }

    /**
     * The interval is 15 * 60 * 1000 = 900,000 ms, which is 15 minutes. The first keep-alive goes
     * out after one full interval, not at once. KEEPALIVE is sent with empty data only while
     * webSocket is set, and the timer is cancelled once it is cleared. A new AUTH cancels the
     * previous timer.
     */
    private fun setKeepAliveTimer() {
        keepAliveTimer?.cancel()
        val timer = Timer()
        val time: Long = 15 * 60 * 1000
        timer.scheduleAtFixedRate(object: TimerTask() {
            override fun run() {
                if (webSocket == null) {
                    try {
                        keepAliveTimer?.cancel()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    sendData(FlexRTCMessageType.KEEPALIVE, "")
                }
            }
        }, time, time)
        keepAliveTimer = timer
    }

    /**
     * A SCREEN or NONE request, or a facing with no device, throws CAMERA. cameraType is updated
     * only when a device name exists.
     */
    private fun getCameraCapturer(cameraType: CameraType): VideoCapturer {
        val cam = Camera2Enumerator(context)

        val name = when(cameraType) {
            CameraType.FRONT-> cameraFront
            CameraType.REAR -> cameraRear
            else -> null
        }

        return name?.let {
            this.cameraType = cameraType
            cam.createCapturer(it, null)
        } ?: throw FlexRTCException(FlexRTCError.CAMERA, "Can not get camera " + cameraType.name)
    }

    /**
     * The same observer is passed to setLocalDescription, so its set callbacks log that result.
     * The offer is sent right after setLocalDescription is called, without waiting for
     * onSetSuccess. Create and set failures are only logged.
     */
    private fun createOffer() {
        this.peerConnection?.also { peerConnection ->
            peerConnection.createOffer(object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) {
                    if (description.type == SessionDescription.Type.OFFER) {
                        Log.d(TAG, "onCreateSuccess ${description.type}")
                        this@FlexRTC.peerConnection?.setLocalDescription(this, description)
                        sendData(FlexRTCMessageType.OFFER, description.toJson().toString())
                    } else {
                        Log.d(TAG, "onCreateSuccess ${description.type}")
                    }
                }

                override fun onSetSuccess() {
                    Log.d(TAG, "onSetSuccess")
                }

                override fun onCreateFailure(error: String?) {
                    Log.d(TAG, "onCreateFailure : $error")
                }

                override fun onSetFailure(error: String?) {
                    Log.d(TAG, "onSetFailure : $error")
                }
            }, sdpMediaConstraints)
        }
    }

    /**
     * Runs only from applyRemoteOfferAnswer after a remote OFFER has been set. As with
     * createOffer, the answer is sent without waiting for the local set to finish.
     */
    private fun createAnswer() {
        this.peerConnection?.also { peerConnection ->
            peerConnection.createAnswer(object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) {
                    if (description.type == SessionDescription.Type.ANSWER) {
                        this@FlexRTC.peerConnection?.setLocalDescription(this, description)
                        Log.d(TAG, "onCreateSuccess ${description.type}")
                        sendData(FlexRTCMessageType.ANSWER, description.toJson().toString())
                    } else {
                        Log.d(TAG, "onCreateSuccess ${description.type}")
                    }
                }

                override fun onSetSuccess() {
                    Log.d(TAG, "onSetSuccess")
                }

                override fun onCreateFailure(error: String?) {
                    Log.d(TAG, "onCreateFailure : $error")
                }

                override fun onSetFailure(error: String?) {
                    Log.d(TAG, "onSetFailure : $error")
                }
            }, sdpMediaConstraints)
        }
    }

    /**
     * Buffered remote candidates are handed to the peer connection once the remote description is
     * set, since candidates added before that are rejected. A candidate that arrives while the
     * description is being set is buffered too. An answer is created only when the applied
     * description is an OFFER.
     */
    private fun applyRemoteOfferAnswer(sdp: SessionDescription) {
        // The !! throws when an OFFER or ANSWER arrives before AUTH has built the connection, and
        // the catch in handleWebSocketMessage prints it.
        peerConnection!!.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) {
                Log.d(TAG, "onCreateSuccess ${description?.type}")
            }

            override fun onSetSuccess() {
                Log.d(TAG, "onSetSuccess")
                // The buffer is copied and cleared before the loop, so each buffered candidate is
                // added once.
                val remoteIce = remoteIceCandidate.toList()
                remoteIceCandidate.clear()
                remoteIce.forEach {
                    peerConnection?.addIceCandidate(it)
                }
                if (sdp.type == SessionDescription.Type.OFFER) {
                    this@FlexRTC.createAnswer()
                }
            }

            override fun onCreateFailure(error: String?) {
                Log.d(TAG, "onCreateFailure $error")
            }

            override fun onSetFailure(error: String?) {
                Log.d(TAG, "onSetFailure $error")
            }
        }, sdp)
    }

    /**
     * Hardware echo cancellation and noise suppression are turned off in the module, and the
     * WebRtcAudioUtils flags select the WebRTC-based echo canceller, gain control and noise
     * suppressor. Record and playback errors and state changes go to the four logger callbacks.
     */
    private fun createAudioDeviceModule(): AudioDeviceModule {
        val audioRecordErrorCallback = AudioRecordErrorLogger()
        val audioTrackErrorCallback = AudioTrackErrorLogger()
        val audioRecordStateCallback = AudioRecordStateLogger()
        val audioTrackStateCallback = AudioTrackStateLogger()

        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true)
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true)
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true)

        return JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .setAudioRecordErrorCallback(audioRecordErrorCallback)
            .setAudioTrackErrorCallback(audioTrackErrorCallback)
            .setAudioRecordStateCallback(audioRecordStateCallback)
            .setAudioTrackStateCallback(audioTrackStateCallback)
            .createAudioDeviceModule()
    }

    /**
     * Collects settings for build. The defaults are the FRONT camera, mic and speaker on, volumes
     * unchanged and ConnectionType.TURN.
     */
    class Builder {
        private var context: Context? = null
        private var id: String? = null
        private var accessToken: String? = null
        private var localView: SurfaceViewRenderer? = null
        private var remoteView: SurfaceViewRenderer? = null
        private var cameraType: CameraType = CameraType.FRONT
        private var mic: Boolean = true
        private var speaker: Boolean = true
        /**
         * Null keeps the client's default volume of 1.0, since build applies a volume only when
         * one was given.
         */
        private var micVolume: Double? = null
        private var speakerVolume: Double? = null
        /**
         * The TURN default limits ICE to relayed candidates through the TURN server.
         */
        private var connectionType: ConnectionType = ConnectionType.TURN

        private var onMessageCallback: ((String)->Unit)? = null
        private var onSuccessCallback: (()->Unit)? = null
        private var onErrorCallback: ((FlexRTCError,String)->Unit)? = null
        private var onStatusChangeCallback: ((ConnectionState)->Unit)? = null
        private var onCameraChangeCallback: ((CameraType)->Unit)? = null

        private var wsUrl: String? = null
        private var turnUrl: String? = null
        fun wsUrl(url: String): Builder {
            wsUrl = url
            return this
        }
        fun turnUrl(url: String): Builder {
            turnUrl = url
            return this
        }

        private var restUrl: String? = null
        fun restUrl(url: String): Builder {
            restUrl = url
            return this
        }

        /**
         * Application의 Context
         */
        fun context(context: Context): Builder {
            this.context = context
            return this
        }

        /**
         * 마이크 사용 여부 설정
         */
        fun mic(on: Boolean): Builder {
            this.mic = on
            return this
        }

        /**
         * 마이크 볼륨
         */
        fun micVolume(volume: Double): Builder {
            this.micVolume = volume
            return this
        }

        /**
         * 스피커 볼륨
         */
        fun speakerVolume(volume: Double): Builder {
            this.speakerVolume = volume
            return this
        }

        /**
         * 스피커 사용 여부 설정
         */
        fun speaker(on: Boolean): Builder {
            this.speaker = on
            return this
        }

        /**
         * 식별자 설정
         */
        fun id(id: String): Builder {
            this.id = id
            return this
        }

        /**
         * 인증키 설정
         */
        fun accessToken(accessToken: String): Builder {
            this.accessToken = accessToken
            return this
        }

        /**
         * SurfaceViewRender 설정(로컬 카메라 화면)
         */
        fun localView(localView: SurfaceViewRenderer): Builder {
            this.localView = localView
            return this
        }

        /**
         * SurfaceViewRender 설정(원격 카메라 화면)
         */
        fun remoteView(remoteView: SurfaceViewRenderer): Builder {
            this.remoteView = remoteView
            return this
        }

        /**
         * Camera 설정
         */
        fun cameraType(cameraType: CameraType): Builder {
            this.cameraType= cameraType
            return this
        }
        /**
         * 연결 종류 설정
         */
        fun connectionType(connectionType: ConnectionType): Builder {
            this.connectionType= connectionType
            return this
        }

        /**
         * 메세지 콜백
         */
        fun onMessageCallback(onMessage: (String)->Unit): Builder {
            this.onMessageCallback = onMessage
            return this
        }

        /**
         * 성공 시 콜백
         */
        fun onSuccessCallback(onSuccess: ()->Unit): Builder {
            this.onSuccessCallback = onSuccess
            return this
        }

        /**
         * 에러 발생 시 콜백
         */
        fun onErrorCallback(onError: (FlexRTCError,String)->Unit): Builder {
            this.onErrorCallback = onError
            return this
        }

        /**
         * 연결 상태 변화 시 콜백
         */
        fun onStatusChangeCallback(onStatusChange: (ConnectionState)->Unit): Builder {
            this.onStatusChangeCallback = onStatusChange
            return this
        }

        /**
         * Camera 전환 시, 콜백
         */
        fun onCameraChangeCallback(onCameraChange: (CameraType)->Unit): Builder {
            this.onCameraChangeCallback = onCameraChange
            return this
        }

        /**
         * Authenticates first and applies settings only after success. connectionType is set here,
         * before the caller's connect, so the later AUTH sees it. Exceptions are printed and
         * rethrown. A missing id throws at !!, and a missing context or token throws PARAMETER.
         */
        fun build(): FlexRTC {
            // build runs the auth REST call synchronously, so it has to be called from a worker
            // thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw FlexRTCException(FlexRTCError.THREAD, "Build can not run on main thread.")
            }

            context?.let { context ->
                accessToken?.let {authKey ->
                        try {
                            val egl = EglBase.create()
                            AppRTCUtils.logDeviceInfo(TAG)
                            // A missing turnUrl falls back to Config.TURN_URL.
                            val rtcClient = FlexRTC(
                                context, authKey, egl, this@Builder.id!!,
                                wsUrl = wsUrl,
                                restUrl = restUrl,
                                turnUrl = turnUrl ?: Config.TURN_URL,
                            )

                            // 인증
                            val res = rtcClient.auth(authKey)

                            if (!res.first) {
                                // The client is dropped, so what its constructor made is released.
                                rtcClient.stopAudio()
                                rtcClient.executor.shutdown()
                                egl.release()
                                throw FlexRTCException(FlexRTCError.AUTH, "Auth fail ${res.second}.")
                            } else {
                                Log.d(TAG, "Auth success")
                                // Removing the app task sends DISCONNECT and releases this client.
                                VideoCallService.addTaskRemoveCallback(BuildDisconnectAction(rtcClient))
                                VideoCallService.start(context)
                            }

                            // Validated against the cameras that exist; for example, FRONT on a
                            // device with only a back camera becomes REAR.
                            rtcClient.cameraType = rtcClient.getValidCamera(context, cameraType)
                            rtcClient.localView = localView
                            // No audio tracks exist yet, so mic is kept in micTmp until AUTH and
                            // speaker is kept in speakerTmp until a remote track arrives.
                            rtcClient.mic = mic
                            rtcClient.speaker = speaker
                            speakerVolume?.let { rtcClient.speakerVolume = it }
                            micVolume?.let { rtcClient.micVolume = it }
                            rtcClient.remoteView = remoteView
                            rtcClient.connectionType = connectionType
                            rtcClient.onMessageCallback = onMessageCallback
                            rtcClient.onSuccessCallback = onSuccessCallback
                            rtcClient.onErrorCallback = onErrorCallback
                            rtcClient.onStatusChangeCallback = onStatusChangeCallback
                            rtcClient.onCameraChangeCallback = onCameraChangeCallback
                            // Reassigning each value to itself runs its setter, which logs it and
                            // applies it to localVideoSource or peerConnection if they exist.
                            rtcClient.captureVideoResolution = rtcClient.captureVideoResolution
                            rtcClient.captureVideoFps = rtcClient.captureVideoFps

                            rtcClient.captureVideoMaxBitrateBps = rtcClient.captureVideoMaxBitrateBps

                            return rtcClient
                        } catch (e: FlexRTCException) {
                            e.printStackTrace()
                            throw e
                        } catch (e: Exception) {
                            e.printStackTrace()
                            throw e
                        }
                } ?: throw FlexRTCException(FlexRTCError.PARAMETER, "authKey must not be null.")
            } ?: throw FlexRTCException(FlexRTCError.PARAMETER, "Context must not be null.")
        }
    }
}
