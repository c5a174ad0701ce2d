/*
 * Runs the audio timeline editor as one composable that keeps a Project in a MutableState and
 * rebuilds the whole screen from it on each composition. Edit buttons build a new Project with the
 * editing extension functions and pass it to commit, which stops playback, swaps the state and
 * pushes the old project onto an undo list. Drags and trims instead snapshot a base in
 * beginGesture, reapply each step to that base without history, and commit once on the final step.
 * Playback advances the playhead from the frame clock and keeps a map of per-clip players in step.
 * Song import, preview, waveform loading and export run in coroutines of the screen's scope and
 * report back through shared MutableState holders.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.calvonex.audiotimelineeditor.editing.addTimelineMarker
import com.calvonex.audiotimelineeditor.editing.addTrack
import com.calvonex.audiotimelineeditor.editing.adjustClipFadeIn
import com.calvonex.audiotimelineeditor.editing.adjustClipFadeOut
import com.calvonex.audiotimelineeditor.editing.adjustClipGain
import com.calvonex.audiotimelineeditor.editing.adjustTrackGain
import com.calvonex.audiotimelineeditor.editing.adjustVolumeKeyframeAtTimelinePosition
import com.calvonex.audiotimelineeditor.editing.applyCrossfade
import com.calvonex.audiotimelineeditor.editing.applySmartCrossfade
import com.calvonex.audiotimelineeditor.editing.clearClipFades
import com.calvonex.audiotimelineeditor.editing.clearClipVolumeKeyframes
import com.calvonex.audiotimelineeditor.editing.clearTimelineMarkers
import com.calvonex.audiotimelineeditor.editing.deleteClip
import com.calvonex.audiotimelineeditor.editing.deleteTrack
import com.calvonex.audiotimelineeditor.editing.duplicateClip
import com.calvonex.audiotimelineeditor.editing.duplicateTrack
import com.calvonex.audiotimelineeditor.editing.moveClip
import com.calvonex.audiotimelineeditor.editing.moveClipMagnetically
import com.calvonex.audiotimelineeditor.editing.moveClipStartTo
import com.calvonex.audiotimelineeditor.editing.moveClipTo
import com.calvonex.audiotimelineeditor.editing.moveClipToTrack
import com.calvonex.audiotimelineeditor.editing.moveTrack
import com.calvonex.audiotimelineeditor.editing.nextClipEdgePosition
import com.calvonex.audiotimelineeditor.editing.nextClipIdentity
import com.calvonex.audiotimelineeditor.editing.nextMarkerPosition
import com.calvonex.audiotimelineeditor.editing.nudgeClip
import com.calvonex.audiotimelineeditor.editing.nudgePlayhead
import com.calvonex.audiotimelineeditor.editing.pasteClipAt
import com.calvonex.audiotimelineeditor.editing.previousClipEdgePosition
import com.calvonex.audiotimelineeditor.editing.previousClipIdentity
import com.calvonex.audiotimelineeditor.editing.previousMarkerPosition
import com.calvonex.audiotimelineeditor.editing.projectEndMs
import com.calvonex.audiotimelineeditor.editing.removeAllEmptyTracksKeepingOne
import com.calvonex.audiotimelineeditor.editing.removeEmptyTrack
import com.calvonex.audiotimelineeditor.editing.removeNearestTimelineMarker
import com.calvonex.audiotimelineeditor.editing.rippleDeleteClip
import com.calvonex.audiotimelineeditor.editing.setTrackGain
import com.calvonex.audiotimelineeditor.editing.splitClipAtPlayhead
import com.calvonex.audiotimelineeditor.editing.toggleTrackMute
import com.calvonex.audiotimelineeditor.editing.toggleTrackSolo
import com.calvonex.audiotimelineeditor.editing.trimClipLeftToPlayhead
import com.calvonex.audiotimelineeditor.editing.trimClipRightToPlayhead
import com.calvonex.audiotimelineeditor.export.AudioExportFormat
import com.calvonex.audiotimelineeditor.export.AudioExportOptions
import com.calvonex.audiotimelineeditor.export.AudioExportProgress
import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Project
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Grid step in ms, used both for snapped drags and for a nudge while snap is on.
 */
private const val SNAP_INTERVAL_MS = 500L
/**
 * Step of the -0.1s and +0.1s playhead buttons.
 */
private const val PLAYHEAD_STEP_MS = 100L
/**
 * Nudge distance used only while snap is off.
 */
private const val NUDGE_STEP_MS = 100L
/**
 * Each fade button lengthens or shortens the fade by this many ms.
 */
private const val FADE_STEP_MS = 250L
/**
 * Shared step for track gain, clip gain and volume keyframes.
 */
private const val GAIN_STEP = 0.1f
/**
 * Bitrate chips, shown only while MP3 is the chosen export format.
 */
private val MP3_BITRATES_KBPS = listOf(128, 192, 256, 320)

/**
 * The editor: toolbar, transport, ruler, track rows over the timeline canvas, and the buttons for
 * the selected clip and track. Every project edit goes through the undo history. It starts from
 * projectState, by default the one-track preview project.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TimelineScreen(projectState: MutableState<Project> = remember { mutableStateOf(previewProject) }) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val project = projectState.value
    // Whole earlier Project snapshots, newest last; undo pops from the end, and being snapshot
    // lists they recompose the Undo and Redo buttons' enabled state.
    val undoHistory = remember { mutableStateListOf<Project>() }
    val redoHistory = remember { mutableStateListOf<Project>() }
    // Taken from the first track only on the first composition; a stale id later is tolerated by
    // the fallback to the first track below.
    var selectedTrackId by remember { mutableStateOf(projectState.value.tracks.firstOrNull()?.id) }
    var selectedClipId by remember { mutableStateOf<String?>(null) }
    // Playback writes this on every frame; seek keeps it at zero or above but sets no upper bound.
    var playheadMs by remember { mutableLongStateOf(0L) }
    var zoom by remember { mutableFloatStateOf(1f) }
    // Left edge of the visible timeline in ms, kept at zero or above by panBy.
    var horizontalScrollMs by remember { mutableLongStateOf(0L) }
    var snapEnabled by remember { mutableStateOf(true) }
    // The project as it was when the current drag or trim began; moves and trims apply to it.
    var gestureBase by remember { mutableStateOf<Project?>(null) }
    // Id of the clip the current gesture started on, shown by the track rows as dragging;
    // endGesture clears it.
    var draggingClipId by remember { mutableStateOf<String?>(null) }
    // Track row that would receive the dragged clip on a vertical drag, for its drop preview; null
    // when none.
    var dragTargetTrackId by remember { mutableStateOf<String?>(null) }
    // Holds a Clip value; paste places it under a fresh id, so one copy can be pasted many times.
    var clipboardClip by remember { mutableStateOf<Clip?>(null) }
    var timeText by remember { mutableStateOf("") }
    // Shown under the time field; a successful parse clears it.
    var timeInputError by remember { mutableStateOf<String?>(null) }

    // Plain remembered map, not snapshot state, so changes to it never recompose;
    // createPlaybackPlayers fills it and releaseAllPlaybackPlayers releases its players.
    val playbackPlayers = remember { mutableMapOf<PlaybackClipRef, PlaybackOutput>() }
    var isPlaying by remember { mutableStateOf(false) }
    // The frame loop that drives playback; cancelling it freezes the playhead.
    var playbackJob by remember { mutableStateOf<Job?>(null) }

    // Picker and preview state are kept as MutableState holders rather than delegated vars so
    // helper functions and objects can write them directly.
    val showSongPicker = remember { mutableStateOf(false) }
    val isSongLibraryLoading = remember { mutableStateOf(false) }
    val availableSongs = remember { mutableStateOf<List<LocalSongItem>>(emptyList()) }
    val importStatus = remember { mutableStateOf<String?>(null) }
    val previewPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val previewLoadedSongUri = remember { mutableStateOf<Uri?>(null) }
    val isPreviewPlaying = remember { mutableStateOf(false) }
    // Remembered without a key, so one repository serves the screen for as long as it stays
    // composed.
    val waveformRepository = remember { WaveformRepository(context) }

    var exportFormat by remember { mutableStateOf(AudioExportFormat.WAV) }
    // Starts on the bitrate the exporter's own MP3 options default to.
    var mp3BitrateKbps by remember { mutableStateOf(AudioExportOptions(AudioExportFormat.MP3).mp3BitrateKbps) }
    // Export state is written by TimelineScreenExportRunner and only read here for the progress
    // bar and status lines.
    val exportProgress = remember { mutableStateOf<AudioExportProgress?>(null) }
    val exportStatus = remember { mutableStateOf("") }
    val isExporting = remember { mutableStateOf(false) }
    val lastExportUri = remember { mutableStateOf<Uri?>(null) }

    // Cancels the frame loop before releasing the players, so the loop can't sync players that are
    // being released.
    fun stopPlayback() {
        playbackJob?.cancel()
        playbackJob = null
        releaseAllPlaybackPlayers(playbackPlayers)
        isPlaying = false
    }

    // Keeps the players in the map, merely paused, so startPlayback finds the map non-empty and
    // resumes them instead of building new ones.
    fun pausePlayback() {
        playbackJob?.cancel()
        playbackJob = null
        playbackPlayers.values.forEach { if (it.player.isPlaying) it.player.pause() }
        isPlaying = false
    }

    fun startPlayback() {
        // Guards against a second loop running alongside the first.
        if (isPlaying) return
        // After a pause the same players resume; otherwise they are made for the playhead.
        if (playbackPlayers.isEmpty()) createPlaybackPlayers(context, projectState.value, playheadMs, playbackPlayers)
        // The start time and end are captured once; edits made through commit stop playback, so a
        // changed project never plays with a stale end.
        val fromMs = playheadMs
        val endMs = projectState.value.projectEndMs()
        isPlaying = true
        playbackJob = scope.launch {
            // The first frame's time is the zero point; each later frame adds its elapsed time to
            // fromMs, so the playhead follows the clock rather than summing steps. From 2000 ms
            // with first frame at 10000, a frame at 10500 gives 2500.
            val firstFrameMs = withFrameMillis { it }
            while (true) {
                val nowMs = fromMs + (withFrameMillis { it } - firstFrameMs)
                // Starting at or past the end stops on the first frame and sets the playhead to
                // the end, which can move it back, e.g. 9000 to an end of 5000.
                if (nowMs >= endMs) {
                    playheadMs = endMs
                    stopPlayback()
                    // stopPlayback cancels this very job, but cancellation only surfaces at the
                    // next suspension, so break leaves the loop at once.
                    break
                }
                playheadMs = nowMs
                syncPlaybackPlayers(playbackPlayers, nowMs)
            }
        }
    }

    /** Replaces the project with an edit of it; before is what undo returns to. */
    fun commit(edited: Project, before: Project = projectState.value) {
        // Playback stops even for an edit that changes nothing.
        stopPlayback()
        projectState.value = edited
        // An edit equal to the project it started from records no undo step, so a button with no
        // effect leaves the history as it was.
        if (edited == before) return
        undoHistory += before
        // A new edit starts a new branch, so any redo snapshots no longer follow from it.
        redoHistory.clear()
    }

    fun undo() {
        // Does nothing on an empty history; selection ids are left as they are and fall back if
        // their track or clip vanished.
        val previous = undoHistory.removeLastOrNull() ?: return
        stopPlayback()
        // The project being replaced becomes the redo target.
        redoHistory += projectState.value
        projectState.value = previous
    }

    fun redo() {
        val next = redoHistory.removeLastOrNull() ?: return
        stopPlayback()
        // Mirror of undo: the current project returns to the undo list.
        undoHistory += projectState.value
        projectState.value = next
    }

    fun seek(timeMs: Long) {
        stopPlayback()
        // Seeking during playback stops it rather than continuing from the new position; a
        // negative time such as -300 lands on 0.
        playheadMs = timeMs.coerceAtLeast(0L)
    }

    /** A drag or trim starts from the project as it is now, so its repeated callbacks don't compound. */
    fun beginGesture() {
        stopPlayback()
        // Later gesture steps are applied to this snapshot, not to the project the previous step
        // produced.
        gestureBase = projectState.value
        // Records whichever clip is selected when the gesture begins.
        draggingClipId = selectedClipId
    }

    /** A step of the current drag or trim, applied to the project it began from; the final step is one undo step. */
    fun gestureStep(final: Boolean, edit: Project.() -> Project) {
        // Dragging a clip from 1000 ms through 1200 and 1400 applies each target to the same base,
        // so it ends at 1400 rather than at accumulated offsets. Without a base the current
        // project is used.
        val base = gestureBase ?: projectState.value
        // Intermediate steps only replace the state; the final step commits with the base as
        // before, so undo returns to the project from before the gesture, and a drag that ends
        // where it began records nothing.
        if (final) commit(base.edit(), before = base) else projectState.value = base.edit()
    }

    fun endGesture() {
        // Clears the drag preview as well as the base, so no row keeps showing a target.
        gestureBase = null
        draggingClipId = null
        dragTargetTrackId = null
    }

    /** A dragged clip goes to the snap grid when snap is on, else magnetically to nearby clip edges. */
    fun Project.dragClip(trackId: String, clipId: String, startMs: Long): Project =
        if (snapEnabled) {
            // Declared inside the composable, so it reads snapEnabled as it is when a drag
            // callback runs.
            moveClipTo(trackId, clipId, startMs, snapEnabled = true, snapIntervalMs = SNAP_INTERVAL_MS)
        } else {
            moveClipMagnetically(trackId, clipId, startMs)
        }

    /** With snap on a nudge is one step of the snap grid; with snap off a short magnetic nudge. */
    fun Project.nudgeClipBy(trackId: String, clipId: String, direction: Int): Project =
        if (snapEnabled) {
            // With snap on, direction 1 moves the clip 500 ms along the snapped grid, direction -1
            // back by 500 ms.
            moveClip(trackId, clipId, direction * SNAP_INTERVAL_MS, snapEnabled = true, snapIntervalMs = SNAP_INTERVAL_MS)
        } else {
            // With snap off the same buttons move it 100 ms.
            nudgeClip(trackId, clipId, direction * NUDGE_STEP_MS)
        }

    fun panBy(deltaMs: Long) {
        // From a scroll of 200 ms, panning by -500 stops at 0.
        horizontalScrollMs = (horizontalScrollMs + deltaMs).coerceAtLeast(0L)
    }

    // A selection that an undo or a delete removed falls back to the first track.
    val selectedTrack = project.tracks.firstOrNull { it.id == selectedTrackId } ?: project.tracks.firstOrNull()
    // Is -1 only when the project has no tracks, in which case no track summary is shown.
    val selectedTrackIndex = project.tracks.indexOf(selectedTrack)
    // Null when the selected clip id does not belong to the track resolved above, e.g. after the
    // fallback to the first track.
    val selectedClip = selectedTrack?.clips?.firstOrNull { it.id == selectedClipId }

    /** Runs an edit of the selected track, if there is one. */
    fun editTrack(edit: Project.(String) -> Project) {
        // Without a selected track the edit is skipped and nothing is committed.
        val trackId = selectedTrack?.id ?: return
        // The edit runs on the live project, while the track id comes from the selection of the
        // composition the button was drawn in.
        commit(projectState.value.edit(trackId))
    }

    /** Runs an edit of the selected clip, if there is one. */
    fun editClip(edit: Project.(String, String) -> Project) {
        val trackId = selectedTrack?.id ?: return
        // Needs both a track and a clip in it; otherwise nothing happens.
        val clipId = selectedClip?.id ?: return
        commit(projectState.value.edit(trackId, clipId))
    }

    /** A waveform that arrives also goes on every clip of its source in the undo and redo history and in a gesture's base. */
    fun keepWaveform(sourceUri: String, data: WaveformData) {
        // Results without peaks are ignored.
        if (data.peaks.isEmpty()) return
        fun Project.withWaveform() = withSourceWaveform(sourceUri, data.peaks, data.durationMs)
        // Only the histories and the gesture base are updated here; the live project is updated by
        // the collector in addSong, so undo and redo don't bring back a clip that lacks its
        // waveform. Entries are replaced in place, so the history length is unchanged.
        undoHistory.indices.forEach { undoHistory[it] = undoHistory[it].withWaveform() }
        redoHistory.indices.forEach { redoHistory[it] = redoHistory[it].withWaveform() }
        gestureBase = gestureBase?.withWaveform()
    }

    fun addSong(song: LocalSongItem) {
        // A song can only be added with a track selected.
        val trackId = selectedTrack?.id ?: return
        // The clip id is unique across all tracks: with clip-1 and clip-2 taken it becomes clip-3,
        // and a gap such as a free clip-1 is reused first.
        val clip = Clip(
            id = uniqueId("clip", projectState.value.tracks.flatMap { it.clips }.map { it.id }),
            sourceUri = song.uri.toString(),
            timelineStartMs = playheadMs,
            sourceInMs = 0L,
            sourceOutMs = song.durationMs,
            sourceMimeType = song.mimeType,
            audioOnlyFromVideo = song.mimeType?.startsWith("video/") == true,
        )
        // The clip is placed at the playhead under its own id and spans the song from source
        // position 0 to its full duration; a null MIME type marks it as not from video.
        commit(projectState.value.pasteClipAt(trackId, clip, clip.id, playheadMs))
        selectedTrackId = trackId
        selectedClipId = clip.id
        // Adding a song ends any preview and closes the picker.
        releasePreviewPlayer(previewPlayer, previewLoadedSongUri, isPreviewPlaying)
        showSongPicker.value = false
        scope.launch {
            // The collector writes incoming waveforms into the live project through projectState,
            // and keepWaveform into the snapshots, so both see every partial result.
            val collector = TimelineScreenWaveformCollector(clip.sourceUri, projectState)
            val keep: suspend (WaveformData) -> Unit = { collector(it); keepWaveform(clip.sourceUri, it) }
            // Partial results arrive through onProgress; a non-null final result is applied the
            // same way.
            waveformRepository.loadOrGenerate(song.uri, song.durationMs, onProgress = keep)?.let { keep(it) }
        }
    }

    fun togglePreview(song: LocalSongItem) {
        // Only a song that is loaded and actually playing counts; a loaded but stopped song starts
        // again from a fresh player.
        val playingThis = previewLoadedSongUri.value == song.uri && isPreviewPlaying.value
        // Any earlier preview is released first, so at most one preview player exists.
        releasePreviewPlayer(previewPlayer, previewLoadedSongUri, isPreviewPlaying)
        // Pressing the playing song stops it and plays nothing.
        if (playingThis) return
        val player = MediaPlayer()
        try {
            player.setDataSource(context, song.uri)
            // prepare runs synchronously on this thread before playback starts.
            player.prepare()
            // On completion the player stays loaded but is marked not playing.
            player.setOnCompletionListener { isPreviewPlaying.value = false }
            player.start()
        } catch (_: Exception) {
            // On any failure the half-built player is released and the preview stays cleared.
            player.release()
            importStatus.value = "Cannot play ${song.title}"
            return
        }
        previewPlayer.value = player
        previewLoadedSongUri.value = song.uri
        isPreviewPlaying.value = true
    }

    // A context that is not a ComponentActivity gets no lifecycle observer.
    val activity = context as? ComponentActivity
    DisposableEffect(activity) {
        // Keyed on the activity, so a different activity gets its own observer.
        if (activity == null) return@DisposableEffect TimelineScreenNoOpDisposable()
        // The preview pauses with the activity.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                // The player stays loaded, and togglePreview later builds a new one for it.
                previewPlayer.value?.takeIf { it.isPlaying }?.pause()
                isPreviewPlaying.value = false
            }
        }
        activity.lifecycle.addObserver(observer)
        // The returned disposable is built from the activity, the observer and the preview state.
        TimelineScreenPreviewDisposable(activity, observer, previewPlayer, previewLoadedSongUri, isPreviewPlaying)
    }
    // Keyed on Unit, so it is set up once and runs its disposal when the screen leaves
    // composition.
    DisposableEffect(Unit) { TimelineScreenPlaybackReleaseDisposable(playbackPlayers) }

    // The contract is remembered per export format, so the document picker asks for the chosen
    // format's MIME type.
    val exportLauncher = rememberLauncherForActivityResult(
        remember(exportFormat) { ActivityResultContracts.CreateDocument(exportFormat.mimeType) },
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A null uri means no document was created, and nothing is exported.
        isExporting.value = true
        // Old progress is cleared before the runner starts, so the bar reappears only with new
        // progress.
        exportProgress.value = null
        exportStatus.value = "Starting export"
        // Format and bitrate are read when the document is chosen; the runner reads the project
        // from projectState.
        scope.launch(
            block = TimelineScreenExportRunner(
                context = context,
                uri = uri,
                options = AudioExportOptions(exportFormat, mp3BitrateKbps),
                projectState = projectState,
                coroutineScope = scope,
                exportProgressState = exportProgress,
                exportStatusState = exportStatus,
                isExportingState = isExporting,
                lastExportUriState = lastExportUri,
            ),
        )
    }

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembered per focus manager and keyboard controller; pointerInput is keyed on the handler,
    // so its gesture loop restarts when either changes.
    val tapDismissHandler = remember(focusManager, keyboardController) {
        TimelineScreenTapDismissHandler(focusManager, keyboardController)
    }

    // awaitEachGesture hands every gesture on the whole surface to the handler.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(tapDismissHandler) { awaitEachGesture { with(tapDismissHandler) { invoke() } } },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each press reopens the picker and reloads the song list.
                ToolButton("Import song") {
                    showSongPicker.value = true
                    scope.launch(
                        block = TimelineScreenSongLibraryLoader(isSongLibraryLoading, context, availableSongs, importStatus),
                    )
                }
                ToolButton("Undo", TimelineTestTags.UNDO, enabled = undoHistory.isNotEmpty()) { undo() }
                ToolButton("Redo", TimelineTestTags.REDO, enabled = redoHistory.isNotEmpty()) { redo() }
                // Each press divides by 1.25, e.g. 1 to 0.8 to 0.64, never below 0.25.
                ToolButton("Zoom -", TimelineTestTags.ZOOM_OUT) { zoom = (zoom / 1.25f).coerceAtLeast(0.25f) }
                // Each press multiplies by 1.25; from 1, the ninth press gives about 7.45 and the
                // tenth would give 9.31, so it stops at 8.
                ToolButton("Zoom +", TimelineTestTags.ZOOM_IN) { zoom = (zoom * 1.25f).coerceAtMost(8f) }
                ToolButton(if (snapEnabled) "Snap on" else "Snap off", TimelineTestTags.SNAP_TOGGLE) {
                    snapEnabled = !snapEnabled
                }
            }

            if (showSongPicker.value) {
                // playingSongUri is null unless the preview is actually playing, so a stopped song
                // is not shown as playing.
                SongPicker(
                    isLoading = isSongLibraryLoading.value,
                    songs = availableSongs.value,
                    status = importStatus.value,
                    playingSongUri = previewLoadedSongUri.value.takeIf { isPreviewPlaying.value },
                    onPreview = ::togglePreview,
                    onAdd = ::addSong,
                    onClose = {
                        releasePreviewPlayer(previewPlayer, previewLoadedSongUri, isPreviewPlaying)
                        showSongPicker.value = false
                    },
                )
            }

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                TransportButton(TransportGlyph.Previous) {
                    // A marker before the playhead wins; clip edges are used only without one, and
                    // with neither the playhead stays.
                    val current = projectState.value
                    (current.previousMarkerPosition(playheadMs) ?: current.previousClipEdgePosition(playheadMs))?.let(::seek)
                }
                // One slot holds Pause while playing and Play otherwise.
                if (isPlaying) {
                    TransportButton(TransportGlyph.Pause) { pausePlayback() }
                } else {
                    TransportButton(TransportGlyph.Play) { startPlayback() }
                }
                TransportButton(TransportGlyph.Next) {
                    val current = projectState.value
                    (current.nextMarkerPosition(playheadMs) ?: current.nextClipEdgePosition(playheadMs))?.let(::seek)
                }
                TransportButton(TransportGlyph.Stop) { stopPlayback() }
                Text(
                    text = formatTimelineTime(playheadMs),
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .testTag(TimelineTestTags.PLAYHEAD_TIME),
                )
                ToolButton("|<", TimelineTestTags.PLAYHEAD_START) { seek(0L) }
                // The result passes through seek, so stepping back from 50 ms stops at 0.
                ToolButton("-0.1s", TimelineTestTags.PLAYHEAD_STEP_BACK) { seek(nudgePlayhead(playheadMs, -PLAYHEAD_STEP_MS)) }
                ToolButton("+0.1s", TimelineTestTags.PLAYHEAD_STEP_FORWARD) { seek(nudgePlayhead(playheadMs, PLAYHEAD_STEP_MS)) }
                // Jumps to the project end reported by projectEndMs.
                ToolButton(">|", TimelineTestTags.PLAYHEAD_END) { seek(projectState.value.projectEndMs()) }
            }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Shared by the keyboard Go action and the Go button; bad input keeps the typed
                // text and shows an error.
                fun goToTypedTime() {
                    // parseTimelineTime returns null for text it cannot read.
                    val parsed = parseTimelineTime(timeText)
                    if (parsed == null) {
                        timeInputError = "Invalid time: $timeText"
                    } else {
                        timeInputError = null
                        seek(parsed)
                    }
                }
                OutlinedTextField(
                    value = timeText,
                    onValueChange = { timeText = it },
                    label = { Text("Time (m:ss.s)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { goToTypedTime() }),
                    modifier = Modifier.weight(1f),
                )
                ToolButton("Go") { goToTypedTime() }
            }
            timeInputError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                ToolButton("Add marker") {
                    val current = projectState.value
                    // Marker ids come from the same helper, e.g. marker-3 when marker-1 and
                    // marker-2 are taken.
                    commit(current.addTimelineMarker(playheadMs, uniqueId("marker", current.markers.map { it.id })))
                }
                // Removes whichever marker is nearest the playhead.
                ToolButton("Remove marker") { commit(projectState.value.removeNearestTimelineMarker(playheadMs)) }
                ToolButton("Clear markers") { commit(projectState.value.clearTimelineMarkers()) }
            }

            // Ruler taps seek and its drags pan, through the same functions as the canvas and the
            // rows.
            TimelineRuler(
                zoom = zoom,
                horizontalScrollMs = horizontalScrollMs,
                playheadMs = playheadMs,
                markerPositionsMs = project.markers.map { it.positionMs },
                onPlayheadChange = ::seek,
                onHorizontalPanMs = ::panBy,
            )

            Box(Modifier.fillMaxWidth()) {
                // The canvas is placed first and sized to the box by matchParentSize, so it spans
                // all track rows and draws beneath them.
                TimelineCanvas(
                    playheadMs = playheadMs,
                    zoom = zoom,
                    horizontalScrollMs = horizontalScrollMs,
                    onTimelineTap = ::seek,
                    modifier = Modifier.matchParentSize(),
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    project.tracks.forEachIndexed { index, track ->
                        key(track.id) {
                            // Each row gets its index for the displayed number and for finding
                            // neighbouring tracks in vertical moves.
                            TimelineTrackRow(
                                track = track,
                                trackNumber = index + 1,
                                isTrackSelected = track.id == selectedTrack?.id,
                                selectedClipId = selectedClipId.takeIf { track.id == selectedTrack?.id },
                                zoom = zoom,
                                horizontalScrollMs = horizontalScrollMs,
                                playheadMs = playheadMs,
                                onTrackSelect = {
                                    selectedTrackId = track.id
                                    selectedClipId = null
                                },
                                onClipSelect = { clipId ->
                                    selectedTrackId = track.id
                                    selectedClipId = clipId
                                },
                                onClipMoveStart = ::beginGesture,
                                onClipMove = { clipId, startMs -> gestureStep(false) { dragClip(track.id, clipId, startMs) } },
                                onClipMoveEnd = { clipId, startMs -> gestureStep(true) { dragClip(track.id, clipId, startMs) } },
                                onClipTrimStart = ::beginGesture,
                                onClipTrimLeft = { clipId, timeMs, final ->
                                    gestureStep(final) { trimClipLeftToPlayhead(track.id, clipId, timeMs) }
                                },
                                onClipTrimRight = { clipId, timeMs, final ->
                                    gestureStep(final) { trimClipRightToPlayhead(track.id, clipId, timeMs) }
                                },
                                canMoveClipUp = index > 0,
                                canMoveClipDown = index < project.tracks.lastIndex,
                                onClipMoveToAdjacentTrack = { clipId, direction ->
                                    // Follows onClipMoveEnd of the same drag, so it joins that undo step.
                                    val target = projectState.value.tracks.getOrNull(index + direction)
                                    if (target != null) {
                                        // Reads projectState.value rather than project, because
                                        // the final move step has just replaced it.
                                        projectState.value = projectState.value.moveClipToTrack(track.id, target.id, clipId)
                                        selectedTrackId = target.id
                                        // Selection follows the clip to its new track; endGesture
                                        // below runs whether or not a neighbour existed.
                                        selectedClipId = clipId
                                    }
                                    endGesture()
                                },
                                draggingClipId = draggingClipId,
                                dragPreviewClip = draggingClipId
                                    ?.takeIf { dragTargetTrackId == track.id }
                                    ?.let { clipId -> project.tracks.flatMap { it.clips }.firstOrNull { it.id == clipId } },
                                dragPreviewTarget = dragTargetTrackId == track.id,
                                onVerticalDragPreview = { _, direction ->
                                    dragTargetTrackId = if (direction == 0) null else project.tracks.getOrNull(index + direction)?.id
                                },
                                onDragPreviewEnd = ::endGesture,
                                onHorizontalPanMs = ::panBy,
                            )
                        }
                    }
                    // Empty timeline below the tracks, where the canvas takes seek taps.
                    Spacer(Modifier.height(40.dp))
                }
            }

            // Gain shows to one decimal in the default locale, so changes smaller than about 0.05
            // may not show.
            selectedTrack?.let { track ->
                Text(
                    "Track ${selectedTrackIndex + 1} of ${project.tracks.size}: ${track.name} · gain " +
                        "%.1f".format(track.gain) + (if (track.isMuted) " · muted" else "") + (if (track.isSolo) " · solo" else ""),
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The name comes from the track count and can repeat after deletions, while the id
                // is always unique.
                ToolButton("Add track", TimelineTestTags.ADD_TRACK) {
                    val current = projectState.value
                    val trackId = uniqueId("track", current.tracks.map { it.id })
                    commit(current.addTrack(trackId, "Track ${current.tracks.size + 1}"))
                    selectedTrackId = trackId
                    selectedClipId = null
                }
                ToolButton("Remove empty", TimelineTestTags.REMOVE_TRACK) { editTrack { removeEmptyTrack(it) } }
                ToolButton("Delete track") { editTrack { deleteTrack(it) } }
                // Acts on the whole project, not on the selection.
                ToolButton("Remove all empty") { commit(projectState.value.removeAllEmptyTracksKeepingOne()) }
                ToolButton("Track up", TimelineTestTags.MOVE_TRACK_UP) { editTrack { moveTrack(it, -1) } }
                ToolButton("Track down", TimelineTestTags.MOVE_TRACK_DOWN) { editTrack { moveTrack(it, 1) } }
                ToolButton("Mute", TimelineTestTags.TRACK_MUTE) { editTrack { toggleTrackMute(it) } }
                ToolButton("Solo", TimelineTestTags.TRACK_SOLO) { editTrack { toggleTrackSolo(it) } }
                ToolButton("Duplicate track", TimelineTestTags.DUPLICATE_TRACK) {
                    // Without a selected track the button does nothing; otherwise the copy becomes
                    // the selected track.
                    val track = selectedTrack ?: return@ToolButton
                    val trackId = uniqueId("track", projectState.value.tracks.map { it.id })
                    commit(projectState.value.duplicateTrack(track.id, trackId, "${track.name} copy"))
                    selectedTrackId = trackId
                }
                ToolButton("Gain -", TimelineTestTags.TRACK_GAIN_DOWN) { editTrack { adjustTrackGain(it, -GAIN_STEP) } }
                ToolButton("Gain +", TimelineTestTags.TRACK_GAIN_UP) { editTrack { adjustTrackGain(it, GAIN_STEP) } }
                // Sets the gain to exactly 1 instead of stepping.
                ToolButton("Gain 1.0", TimelineTestTags.TRACK_GAIN_RESET) { editTrack { setTrackGain(it, 1f) } }
            }

            // Times show in timeline format; fades show in ms.
            selectedClip?.let { clip ->
                Text(
                    "Clip ${clip.id}: ${formatTimelineTime(clip.timelineStartMs)}–${formatTimelineTime(clip.timelineEndMs)} · gain " +
                        "%.1f".format(clip.gain) + " · fades ${clip.fadeInMs}/${clip.fadeOutMs} ms · keyframes ${clip.volumeKeyframes.size}",
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Ids from the project of this composition, read by Duplicate and Paste when
                // clicked.
                val allClipIds = project.tracks.flatMap { it.clips }.map { it.id }
                // Splits the selected clip at the playhead.
                ToolButton("Split", TimelineTestTags.SPLIT) { editClip { t, c -> splitClipAtPlayhead(t, c, playheadMs) } }
                ToolButton("Duplicate", TimelineTestTags.DUPLICATE) {
                    // The copy's id extends the source id, e.g. clip-3 becomes clip-3-copy-1, or
                    // clip-3-copy-2 if that is taken.
                    editClip { t, c -> duplicateClip(t, c, uniqueId("$c-copy", allClipIds), snapEnabled, SNAP_INTERVAL_MS) }
                }
                ToolButton("Delete", TimelineTestTags.DELETE) {
                    editClip { t, c -> deleteClip(t, c) }
                    // The selection is cleared after the edit, since the deleted clip's id no
                    // longer exists.
                    selectedClipId = null
                }
                ToolButton("Ripple delete") {
                    editClip { t, c -> rippleDeleteClip(t, c) }
                    selectedClipId = null
                }
                // Uses the same trim functions as the drag handles, with the playhead as the time.
                ToolButton("Set in", TimelineTestTags.SET_IN) { editClip { t, c -> trimClipLeftToPlayhead(t, c, playheadMs) } }
                ToolButton("Set out", TimelineTestTags.SET_OUT) { editClip { t, c -> trimClipRightToPlayhead(t, c, playheadMs) } }
                // Moves the clip so it begins at the playhead.
                ToolButton("Start to playhead") { editClip { t, c -> moveClipStartTo(t, c, playheadMs) } }
                ToolButton("Fade in -") { editClip { t, c -> adjustClipFadeIn(t, c, -FADE_STEP_MS) } }
                ToolButton("Fade in +") { editClip { t, c -> adjustClipFadeIn(t, c, FADE_STEP_MS) } }
                ToolButton("Fade out -") { editClip { t, c -> adjustClipFadeOut(t, c, -FADE_STEP_MS) } }
                ToolButton("Fade out +") { editClip { t, c -> adjustClipFadeOut(t, c, FADE_STEP_MS) } }
                ToolButton("Clear fades") { editClip { t, c -> clearClipFades(t, c) } }
                ToolButton("Clip gain -") { editClip { t, c -> adjustClipGain(t, c, -GAIN_STEP) } }
                ToolButton("Clip gain +") { editClip { t, c -> adjustClipGain(t, c, GAIN_STEP) } }
                ToolButton("Crossfade") { editClip { t, c -> applyCrossfade(t, c) } }
                ToolButton("Smart crossfade") { editClip { t, c -> applySmartCrossfade(t, c) } }
                ToolButton("Nudge -") { editClip { t, c -> nudgeClipBy(t, c, -1) } }
                ToolButton("Nudge +") { editClip { t, c -> nudgeClipBy(t, c, 1) } }
                // Without a selected clip the clipboard keeps what it had.
                ToolButton("Copy") { clipboardClip = selectedClip ?: return@ToolButton }
                // Enabled once something has been copied.
                ToolButton("Paste", enabled = clipboardClip != null) {
                    val source = clipboardClip ?: return@ToolButton
                    // The pasted id extends the source id, e.g. clip-2-paste-1.
                    val newClipId = uniqueId("${source.id}-paste", allClipIds)
                    // Pastes onto the selected track at the playhead, whichever track the clip was
                    // copied from.
                    editTrack { pasteClipAt(it, source, newClipId, playheadMs) }
                    selectedClipId = newClipId
                }
                ToolButton("To track above") {
                    // Needs a selected clip and a track above it; otherwise nothing happens.
                    val target = selectedClip?.let { project.tracks.getOrNull(selectedTrackIndex - 1) } ?: return@ToolButton
                    editClip { t, c -> moveClipToTrack(t, target.id, c) }
                    // Selection follows the clip to the target track.
                    selectedTrackId = target.id
                }
                ToolButton("To track below") {
                    val target = selectedClip?.let { project.tracks.getOrNull(selectedTrackIndex + 1) } ?: return@ToolButton
                    editClip { t, c -> moveClipToTrack(t, target.id, c) }
                    selectedTrackId = target.id
                }
                // Steps the selected clip's volume keyframe at the playhead.
                ToolButton("Keyframe -") { editClip { t, c -> adjustVolumeKeyframeAtTimelinePosition(t, c, playheadMs, -GAIN_STEP) } }
                ToolButton("Keyframe +") { editClip { t, c -> adjustVolumeKeyframeAtTimelinePosition(t, c, playheadMs, GAIN_STEP) } }
                ToolButton("Clear keyframes") { editClip { t, c -> clearClipVolumeKeyframes(t, c) } }
                ToolButton("Previous clip") {
                    // Needs a selected track and clip, and a neighbour found by
                    // previousClipIdentity; only the selection changes, with no edit and no seek.
                    val (trackId, clipId) = project.previousClipIdentity(selectedTrack?.id ?: return@ToolButton, selectedClipId ?: return@ToolButton)
                        ?: return@ToolButton
                    selectedTrackId = trackId
                    selectedClipId = clipId
                }
                ToolButton("Next clip") {
                    // Same as Previous clip, using nextClipIdentity.
                    val (trackId, clipId) = project.nextClipIdentity(selectedTrack?.id ?: return@ToolButton, selectedClipId ?: return@ToolButton)
                        ?: return@ToolButton
                    selectedTrackId = trackId
                    selectedClipId = clipId
                }
            }

            Text("Export")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One chip for each export format.
                AudioExportFormat.entries.forEach { format ->
                    FilterChip(
                        selected = format == exportFormat,
                        onClick = { exportFormat = format },
                        label = { Text(format.label) },
                    )
                }
            }
            // The bitrate is kept when the format changes, so returning to MP3 shows the earlier
            // choice.
            if (exportFormat == AudioExportFormat.MP3) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    MP3_BITRATES_KBPS.forEach { kbps ->
                        FilterChip(
                            selected = kbps == mp3BitrateKbps,
                            onClick = { mp3BitrateKbps = kbps },
                            label = { Text("$kbps kbps") },
                        )
                    }
                }
            }
            // Disabled while an export runs, so only one export runs at a time from this button.
            ToolButton("Export ${exportFormat.extension.uppercase()}", enabled = !isExporting.value) {
                // Suggests timeline-mix with the chosen format's extension as the file name.
                exportLauncher.launch("timeline-mix.${exportFormat.extension}")
            }
            // A percent of 45 fills the bar to 0.45.
            exportProgress.value?.let { progress ->
                LinearProgressIndicator(progress = { progress.percent / 100f }, modifier = Modifier.fillMaxWidth())
            }
            if (exportStatus.value.isNotEmpty()) Text(exportStatus.value)
            lastExportUri.value?.let { Text("Saved: $it") }
        }
    }
}

/** The first of prefix-1, prefix-2, … that is not taken. */
private fun uniqueId(prefix: String, taken: Collection<String>): String =
    generateSequence(1) { it + 1 }.map { "$prefix-$it" }.first { it !in taken }

@Composable
private fun ToolButton(label: String, tag: String? = null, enabled: Boolean = true, onClick: () -> Unit) {
    // The test tag is added only when one is given.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = if (tag != null) Modifier.testTag(tag) else Modifier,
    ) {
        Text(label)
    }
}

@Composable
private fun TransportButton(glyph: TransportGlyph, onClick: () -> Unit) {
    // The content description is the glyph's enum name, e.g. Play.
    IconButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = glyph.name }) {
        // The color is read here because the theme cannot be read inside the draw lambda.
        val color = MaterialTheme.colorScheme.onSurface
        Canvas(Modifier.size(20.dp)) { drawTransportGlyph(glyph, color) }
    }
}

/**
 * Draws on the 20 dp canvas, scaling every shape to its width and height.
 */
private fun DrawScope.drawTransportGlyph(glyph: TransportGlyph, color: Color) {
    val w = size.width
    val h = size.height
    // Base edge at fromX over the full height, tip at toX halfway down; fromX greater than toX
    // points the triangle left.
    fun triangle(fromX: Float, toX: Float) = Path().apply {
        moveTo(fromX, 0f)
        lineTo(toX, h / 2f)
        lineTo(fromX, h)
        close()
    }
    when (glyph) {
        // Base at 15% of the width, tip at 90%, pointing right.
        TransportGlyph.Play -> drawPath(triangle(w * 0.15f, w * 0.9f), color)
        TransportGlyph.Pause -> {
            // Two bars each a quarter of the width, starting at 15% and 60%, leaving a gap of 20%.
            drawRect(color, Offset(w * 0.15f, 0f), Size(w * 0.25f, h))
            drawRect(color, Offset(w * 0.6f, 0f), Size(w * 0.25f, h))
        }
        // A square of 80% of the size, inset 10% on every side.
        TransportGlyph.Stop -> drawRect(color, Offset(w * 0.1f, h * 0.1f), Size(w * 0.8f, h * 0.8f))
        TransportGlyph.Previous -> {
            // A bar along the left edge, then a left-pointing triangle with its base at the right
            // edge and its tip at 20%.
            drawRect(color, Offset(0f, 0f), Size(w * 0.15f, h))
            drawPath(triangle(w, w * 0.2f), color)
        }
        TransportGlyph.Next -> {
            // Mirror of Previous: a right-pointing triangle with its tip at 80% and a bar along
            // the right edge.
            drawPath(triangle(0f, w * 0.8f), color)
            drawRect(color, Offset(w * 0.85f, 0f), Size(w * 0.15f, h))
        }
    }
}
