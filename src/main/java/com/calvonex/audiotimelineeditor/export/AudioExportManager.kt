package com.calvonex.audiotimelineeditor.export

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import com.calvonex.audiotimelineeditor.editing.projectEndMs
import com.calvonex.audiotimelineeditor.model.Clip
import com.calvonex.audiotimelineeditor.model.Project
import com.calvonex.audiotimelineeditor.model.Track
import com.calvonex.audiotimelineeditor.ui.timeline.clipGainAt
import com.calvonex.audiotimelineeditor.ui.timeline.isTrackAudible
import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Renders the audible clips of a project into one stereo mix and writes it as WAV, MP3, M4A or OGG.
 *
 * The mix runs at 44,100 Hz (48,000 Hz for OGG, as Opus takes no 44.1 kHz input) from 0 to
 * [projectEndMs]; every source is brought to that rate by linear interpolation, and a mono source
 * feeds both channels.
 */
object AudioExportManager {
    suspend fun export(
        context: Context,
        project: Project,
        outputUri: Uri,
        options: AudioExportOptions,
        onProgress: (AudioExportProgress) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val progress = ProgressReporter(onProgress)
            val clips = project.tracks
                .filter { project.isTrackAudible(it) }
                .flatMap { track -> track.clips.filter { it.durationMs > 0L }.map { track to it } }
            if (clips.isEmpty()) throw IOException("Nothing to export: no audible clips")
            if (options.format == AudioExportFormat.OGG && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw IOException("OGG export needs Android 10 or newer")
            }
            val rate = if (options.format == AudioExportFormat.OGG) 48_000 else 44_100
            val samples = project.projectEndMs() * rate / 1000L * CHANNELS
            val mix = try {
                if (samples <= MAX_MIX_SAMPLES) FloatArray(samples.toInt()) else null
            } catch (_: OutOfMemoryError) {
                null
            } ?: throw IOException("The project is too long to export with the memory available")

            clips.forEachIndexed { index, (track, clip) ->
                val stage = "Decoding clip ${index + 1} of ${clips.size}"
                decodeInto(context, track, clip, mix, rate) { done ->
                    progress.report(((index + done) * DECODE_PERCENT / clips.size).toInt(), stage)
                }
            }
            progress.report(DECODE_PERCENT, "Mixing")
            for (i in mix.indices) mix[i] = mix[i].coerceIn(-1f, 1f)

            val encodeProgress = { done: Float, stage: String ->
                progress.report(DECODE_PERCENT + (done * (99 - DECODE_PERCENT)).toInt(), stage)
            }
            when (options.format) {
                AudioExportFormat.WAV -> openStream(context, outputUri).use { output ->
                    writeWav(output, mix, rate) { encodeProgress(it, "Writing WAV") }
                }
                AudioExportFormat.MP3 -> openStream(context, outputUri).use { output ->
                    writeMp3(output, mix, rate, options.mp3BitrateKbps) { encodeProgress(it, "Encoding MP3") }
                }
                AudioExportFormat.M4A -> encodeToMuxer(
                    context, outputUri, mix, rate, MediaFormat.MIMETYPE_AUDIO_AAC, AAC_BITRATE,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
                ) { encodeProgress(it, "Encoding AAC") }
                AudioExportFormat.OGG -> encodeToMuxer(
                    context, outputUri, mix, rate, MediaFormat.MIMETYPE_AUDIO_OPUS, OPUS_BITRATE,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG,
                ) { encodeProgress(it, "Encoding Opus") }
            }
            progress.report(100, "Done")
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(if (error.message.isNullOrBlank()) IOException("Export failed: $error", error) else error)
        }
    }

    /** Decodes clip.sourceInMs..sourceOutMs of the clip's source and adds it, with its gain, into mix. */
    private suspend fun decodeInto(
        context: Context,
        track: Track,
        clip: Clip,
        mix: FloatArray,
        rate: Int,
        onProgress: (Float) -> Unit,
    ) {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(context, Uri.parse(clip.sourceUri), null)
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")
            } ?: throw IOException("No audio track in ${clip.sourceUri}")
            val format = extractor.getTrackFormat(trackIndex)
            extractor.selectTrack(trackIndex)
            extractor.seekTo(clip.sourceInMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            decoder = codec
            codec.configure(format, null, null, 0)
            codec.start()
            val mixer = ClipMixer(
                track, clip, mix, rate,
                sourceRate = format.intOr(MediaFormat.KEY_SAMPLE_RATE, 44_100),
                sourceChannels = format.intOr(MediaFormat.KEY_CHANNEL_COUNT, 1),
            )
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                coroutineContext.ensureActive()
                if (!inputDone) {
                    val inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val input = codec.getInputBuffer(inputIndex)!!
                        input.clear()
                        val size = extractor.readSampleData(input, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime.coerceAtLeast(0L), 0)
                            extractor.advance()
                        }
                    }
                }
                val outputIndex = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val output = codec.outputFormat
                    mixer.sourceRate = output.intOr(MediaFormat.KEY_SAMPLE_RATE, mixer.sourceRate)
                    mixer.sourceChannels = output.intOr(MediaFormat.KEY_CHANNEL_COUNT, mixer.sourceChannels)
                    pcmEncoding = output.intOr(MediaFormat.KEY_PCM_ENCODING, pcmEncoding)
                } else if (outputIndex >= 0) {
                    val output = codec.getOutputBuffer(outputIndex)
                    if (output != null && info.size > 0) mixer.consume(output, info, pcmEncoding)
                    outputDone = mixer.isFull || (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    codec.releaseOutputBuffer(outputIndex, false)
                    onProgress(mixer.fractionDone)
                }
            }
            mixer.finish()
        } finally {
            decoder?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
            extractor.release()
        }
    }

    /**
     * Adds one clip's decoded frames into the mix at its timeline position, resampled to the mix
     * rate by linear interpolation and multiplied by [clipGainAt].
     *
     * Decoded PCM is contiguous, so a frame's source time is the first buffer's timestamp plus the
     * frames decoded before it (Robolectric leaves every timestamp at 0).
     */
    private class ClipMixer(
        private val track: Track,
        private val clip: Clip,
        private val mix: FloatArray,
        private val rate: Int,
        var sourceRate: Int,
        var sourceChannels: Int,
    ) {
        private val startFrame = clip.timelineStartMs * rate / 1000L
        private val frameCount = clip.durationMs * rate / 1000L
        private var firstTimeUs = -1L
        private var decodedFrames = 0L
        /** Source frames kept so far, counted from sourceInMs. */
        private var keptFrames = 0L
        /** Clip frames (at the mix rate) written so far. */
        private var writtenFrames = 0L
        private val previous = FloatArray(CHANNELS)
        private val current = FloatArray(CHANNELS)
        private var gainMs = -1L
        private var gain = 0f

        val isFull: Boolean get() = writtenFrames >= frameCount
        val fractionDone: Float get() = writtenFrames.toFloat() / frameCount

        fun consume(buffer: ByteBuffer, info: MediaCodec.BufferInfo, pcmEncoding: Int) {
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            val bytesPerSample = when (pcmEncoding) {
                AudioFormat.ENCODING_PCM_8BIT -> 1
                AudioFormat.ENCODING_PCM_FLOAT -> 4
                else -> 2
            }
            val channels = sourceChannels.coerceAtLeast(1)
            val frameBytes = bytesPerSample * channels
            if (firstTimeUs < 0L) firstTimeUs = info.presentationTimeUs
            for (frame in 0 until info.size / frameBytes) {
                val timeUs = firstTimeUs + decodedFrames * 1_000_000L / sourceRate.coerceAtLeast(1)
                decodedFrames++
                if (timeUs < clip.sourceInMs * 1000L) continue
                val offset = info.offset + frame * frameBytes
                current[0] = readSample(buffer, offset, pcmEncoding)
                current[1] = if (channels > 1) readSample(buffer, offset + bytesPerSample, pcmEncoding) else current[0]
                // Clip frames whose source position lies between the previous and this frame.
                if (keptFrames > 0L) writeUntil(keptFrames, interpolate = true)
                current.copyInto(previous)
                keptFrames++
                if (isFull) return
            }
        }

        /** Holds the last source frame over the clip frames that fall after it. */
        fun finish() {
            if (keptFrames > 0L) writeUntil(keptFrames, interpolate = false)
        }

        private fun writeUntil(sourceLimit: Long, interpolate: Boolean) {
            while (writtenFrames < frameCount) {
                val position = writtenFrames.toDouble() * sourceRate / rate
                if (position >= sourceLimit) return
                val fraction = if (interpolate) (position - (sourceLimit - 1)).toFloat() else 0f
                val positionMs = writtenFrames * 1000L / rate
                if (positionMs != gainMs) {
                    gainMs = positionMs
                    gain = clipGainAt(track, clip, positionMs)
                }
                val index = ((startFrame + writtenFrames) * CHANNELS).toInt()
                if (index + CHANNELS > mix.size) {
                    writtenFrames = frameCount
                    return
                }
                for (channel in 0 until CHANNELS) {
                    val value = previous[channel] + (current[channel] - previous[channel]) * fraction
                    mix[index + channel] += value * gain
                }
                writtenFrames++
            }
        }

        private fun readSample(buffer: ByteBuffer, offset: Int, pcmEncoding: Int): Float = when (pcmEncoding) {
            // 8-bit PCM is unsigned and centred at 128.
            AudioFormat.ENCODING_PCM_8BIT -> ((buffer.get(offset).toInt() and 0xff) - 128) / 128f
            AudioFormat.ENCODING_PCM_FLOAT -> buffer.getFloat(offset)
            else -> buffer.getShort(offset) / 32768f
        }
    }

    /** 16-bit PCM little-endian with a 44-byte RIFF header. */
    private suspend fun writeWav(output: OutputStream, mix: FloatArray, rate: Int, onProgress: (Float) -> Unit) {
        val dataBytes = mix.size * 2
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(CHANNELS.toShort())
            .putInt(rate).putInt(rate * CHANNELS * 2).putShort((CHANNELS * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(dataBytes)
        val buffered = BufferedOutputStream(output)
        buffered.write(header.array())
        val chunk = ByteBuffer.allocate(CHUNK_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (start in mix.indices step CHUNK_SAMPLES) {
            coroutineContext.ensureActive()
            chunk.clear()
            for (i in start until minOf(start + CHUNK_SAMPLES, mix.size)) chunk.putShort(toPcm16(mix[i]))
            buffered.write(chunk.array(), 0, chunk.position())
            onProgress(start.toFloat() / mix.size)
        }
        buffered.flush()
    }

    /** Constant-bitrate MP3 through jump3r's LAME port, without an ID3 or Xing/Info tag. */
    private suspend fun writeMp3(output: OutputStream, mix: FloatArray, rate: Int, kbps: Int, onProgress: (Float) -> Unit) {
        val lame = newLame()
        val flags = lame.lame_init()
        flags.num_channels = CHANNELS
        flags.in_samplerate = rate
        flags.brate = kbps
        flags.quality = MP3_QUALITY
        flags.write_id3tag_automatic = false
        flags.bWriteVbrTag = false
        if (lame.lame_init_params(flags) < 0) throw IOException("The MP3 encoder refused $kbps kbps")
        try {
            val frames = mix.size / CHANNELS
            val left = IntArray(MP3_CHUNK_FRAMES)
            val right = IntArray(MP3_CHUNK_FRAMES)
            // LAME's worst case is 1.25 × samples + 7200 bytes.
            val encoded = ByteArray(MP3_CHUNK_FRAMES * 5 / 4 + 7200)
            for (start in 0 until frames step MP3_CHUNK_FRAMES) {
                coroutineContext.ensureActive()
                val count = minOf(MP3_CHUNK_FRAMES, frames - start)
                for (i in 0 until count) {
                    left[i] = toPcm32(mix[(start + i) * CHANNELS])
                    right[i] = toPcm32(mix[(start + i) * CHANNELS + 1])
                }
                val size = lame.lame_encode_buffer_int(flags, left, right, count, encoded, 0, encoded.size)
                if (size < 0) throw IOException("MP3 encoding failed ($size)")
                output.write(encoded, 0, size)
                onProgress(start.toFloat() / frames)
            }
            val size = lame.lame_encode_flush(flags, encoded, 0, encoded.size)
            if (size < 0) throw IOException("MP3 encoding failed ($size)")
            output.write(encoded, 0, size)
            output.flush()
        } finally {
            lame.lame_close(flags)
        }
    }

    /** Wires jump3r's encoder modules together the way its own LameEncoder does. */
    private fun newLame(): Lame {
        val lame = Lame()
        val gainAnalysis = GainAnalysis()
        val bitStream = BitStream()
        val presets = Presets()
        val quantizePvt = QuantizePVT()
        val quantize = Quantize()
        val vbrTag = VBRTag()
        val version = Version()
        val id3Tag = ID3Tag()
        val reservoir = Reservoir()
        val takehiro = Takehiro()
        val mpgLib = MPGLib()
        val mpgInterface = Interface()
        val common = Common()
        lame.setModules(gainAnalysis, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3Tag, mpgLib)
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag)
        id3Tag.setModules(bitStream, version)
        presets.setModules(lame)
        quantize.setModules(bitStream, reservoir, quantizePvt, takehiro)
        quantizePvt.setModules(takehiro, reservoir, lame.enc.psy)
        reservoir.setModules(bitStream)
        takehiro.setModules(quantizePvt)
        vbrTag.setModules(lame, bitStream, version)
        mpgLib.setModules(mpgInterface, common)
        mpgInterface.setModules(vbrTag, common)
        return lame
    }

    /** Encodes the mix with a MediaCodec encoder and writes its packets through a MediaMuxer. */
    private suspend fun encodeToMuxer(
        context: Context,
        uri: Uri,
        mix: FloatArray,
        rate: Int,
        mime: String,
        bitRate: Int,
        muxerFormat: Int,
        onProgress: (Float) -> Unit,
    ) {
        val descriptor = openOutput { context.contentResolver.openFileDescriptor(uri, "rw") }
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            val format = MediaFormat.createAudioFormat(mime, rate, CHANNELS).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK_SAMPLES * 2)
                if (mime == MediaFormat.MIMETYPE_AUDIO_AAC) {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                }
            }
            val codec = MediaCodec.createEncoderByType(mime)
            encoder = codec
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val writer = MediaMuxer(descriptor.fileDescriptor, muxerFormat)
            muxer = writer
            val info = MediaCodec.BufferInfo()
            var track = -1
            var fed = 0
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                coroutineContext.ensureActive()
                if (!inputDone) {
                    val inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val input = codec.getInputBuffer(inputIndex)!!.order(ByteOrder.LITTLE_ENDIAN)
                        input.clear()
                        val count = minOf(input.remaining() / 2 / CHANNELS * CHANNELS, mix.size - fed)
                        val timeUs = fed / CHANNELS * 1_000_000L / rate
                        for (i in fed until fed + count) input.putShort(toPcm16(mix[i]))
                        fed += count
                        inputDone = fed >= mix.size
                        val flags = if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                        codec.queueInputBuffer(inputIndex, 0, count * 2, timeUs, flags)
                        onProgress(fed.toFloat() / mix.size)
                    }
                }
                val outputIndex = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = writer.addTrack(codec.outputFormat)
                    writer.start()
                } else if (outputIndex >= 0) {
                    val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    if (info.size > 0 && !isConfig) {
                        if (track < 0) throw IOException("The $mime encoder gave data before its format")
                        writer.writeSampleData(track, codec.getOutputBuffer(outputIndex)!!, info)
                    }
                    outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    codec.releaseOutputBuffer(outputIndex, false)
                }
            }
            if (track < 0) throw IOException("The $mime encoder gave no output")
            writer.stop()
        } finally {
            encoder?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
            muxer?.let { runCatching { it.release() } }
            // Under Robolectric stop() has already closed the descriptor.
            runCatching { descriptor.close() }
        }
    }

    private fun openStream(context: Context, uri: Uri): OutputStream =
        openOutput { context.contentResolver.openOutputStream(uri, "wt") }

    private fun <T> openOutput(open: () -> T?): T {
        val opened = try {
            open()
        } catch (error: Exception) {
            throw IOException("Cannot open the output file: ${error.message}", error)
        }
        return opened ?: throw IOException("Cannot open the output file")
    }

    private fun toPcm16(sample: Float): Short = (sample * Short.MAX_VALUE).roundToInt().toShort()

    private fun toPcm32(sample: Float): Int = (sample.toDouble() * Int.MAX_VALUE).toInt()

    private fun MediaFormat.intOr(key: String, fallback: Int): Int =
        if (containsKey(key)) getInteger(key) else fallback

    /** Passes on a report only when the percent rises or the stage changes; percent never falls. */
    private class ProgressReporter(private val onProgress: (AudioExportProgress) -> Unit) {
        private var percent = -1
        private var stage = ""

        fun report(newPercent: Int, newStage: String) {
            val value = newPercent.coerceIn(maxOf(percent, 0), 100)
            if (value == percent && newStage == stage) return
            percent = value
            stage = newStage
            onProgress(AudioExportProgress(value, newStage))
        }
    }

    private const val CHANNELS = 2
    private const val DECODE_PERCENT = 60
    private const val CODEC_TIMEOUT_US = 10_000L
    private const val CHUNK_SAMPLES = 8192
    private const val MP3_CHUNK_FRAMES = 1152 * 8
    /** LAME's -q scale, 0 best and slowest to 9 fastest. */
    private const val MP3_QUALITY = 5
    private const val AAC_BITRATE = 192_000
    private const val OPUS_BITRATE = 128_000
    /** Keeps the WAV data size (2 bytes a sample) within an Int. */
    private const val MAX_MIX_SAMPLES = Int.MAX_VALUE / 2L
}
