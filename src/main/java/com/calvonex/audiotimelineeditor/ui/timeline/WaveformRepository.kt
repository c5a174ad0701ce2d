/*
 * Turns the audio track behind a content URI into a fixed number of normalized loudness values for
 * drawing a timeline waveform, with a memory cache and a disk cache in front of the decoder.
 * loadOrGenerate hashes source metadata into a key and checks the in-memory LRU map first, then a
 * binary file in the app's files directory, and decodes only when both miss. Decoding feeds
 * MediaExtractor samples through a MediaCodec decoder and folds each PCM frame into per-bucket
 * peak, squared-magnitude and count arrays. buildEnvelope turns those arrays into shaped values,
 * both for partial previews during decoding and for the final result. A finished result goes into
 * memory and onto disk, and the disk cache is then trimmed by file count and total size.
 */
package com.calvonex.audiotimelineeditor.ui.timeline

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.OpenableColumns
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Holds only the application context; both caches live in the companion object, so every instance
 * shares one memory map and one disk directory.
 */
class WaveformRepository(context: Context) {

    private val appContext = context.applicationContext

    /**
     * Returns null for a non-positive duration or point count, when the source has no audio track,
     * or when decoding throws; cancellation is rethrown instead. onProgress is called only during
     * a fresh decode, never on a cache hit.
     */
    suspend fun loadOrGenerate(
        uri: Uri,
        durationMs: Long,
        maxPoints: Int = DEFAULT_POINTS,
        onProgress: suspend (WaveformData) -> Unit = {},
    ): WaveformData? {
        if (durationMs <= 0L || maxPoints <= 0) return null
        // The key is built on the IO dispatcher because it queries the content resolver.
        val key = withContext(Dispatchers.IO) { sourceCacheKey(uri, durationMs, maxPoints) }

        memoryGet(key)?.let { return it }

        // A disk hit is also copied into memory so the next call skips the file read.
        withContext(Dispatchers.IO) {
            readDiskCache(key, durationMs, maxPoints)
        }?.let { cached ->
            memoryPut(key, cached)
            return cached
        }

        return try {
            // Progress is delivered on Main.immediate, and the decoder loop waits for each
            // callback to return before it continues.
            val final = withContext(Dispatchers.IO) {
                decodeWaveform(
                    uri = uri,
                    durationMs = durationMs,
                    maxPoints = maxPoints,
                    onProgress = { partial ->
                        withContext(Dispatchers.Main.immediate) { onProgress(partial) }
                    },
                )
            }
            // A null result (no audio track or no MIME type) is never cached, so the next call
            // tries to decode again.
            if (final != null) {
                memoryPut(key, final)
                withContext(Dispatchers.IO) {
                    writeDiskCache(key, final)
                    // Trimming runs after the write; the new file has the newest modification
                    // time, so it sorts first and is kept.
                    trimDiskCache()
                }
            }
            final
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Decodes the first audio track with a polling loop that queues one input buffer and drains
     * one output buffer on each pass, with a 10 ms timeout for each.
     */
    private suspend fun decodeWaveform(
        uri: Uri,
        durationMs: Long,
        maxPoints: Int,
        onProgress: suspend (WaveformData) -> Unit,
    ): WaveformData? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(appContext, uri, null)
            var trackIndex = -1
            var inputFormat: MediaFormat? = null
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                // Only the first track whose MIME type starts with "audio/" is used; any other
                // tracks are ignored.
                if (format.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")) {
                    trackIndex = index
                    inputFormat = format
                    break
                }
            }
            if (inputFormat == null || trackIndex < 0) return null
            extractor.selectTrack(trackIndex)

            val mime = inputFormat.getString(MediaFormat.KEY_MIME) ?: return null
            // Falls back to 44100 Hz and mono when the container omits these keys; the minimum of
            // 1 keeps the later divisions by sample rate away from zero.
            var sampleRate = if (inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            } else {
                44_100
            }.coerceAtLeast(1)
            var channels = if (inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } else {
                1
            }.coerceAtLeast(1)
            // Assumed 16-bit until the decoder reports an output format that says otherwise.
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT

            val decoder = MediaCodec.createDecoderByType(mime)
            // Assigned before configure and start, so the finally block releases the decoder even
            // if either of them throws.
            codec = decoder
            decoder.configure(inputFormat, null, null, 0)
            decoder.start()

            // Three parallel arrays indexed by bucket, with one bucket per output point, filled by
            // consumePcmBuffer.
            val peaks = FloatArray(maxPoints)
            val weightedSquares = DoubleArray(maxPoints)
            val sampleCounts = IntArray(maxPoints)
            val info = MediaCodec.BufferInfo()
            // The highest bucket written so far; it sets the extent of each partial preview.
            var lastProcessedBucket = -1
            var lastProgressAtNs = 0L
            var lastProgressBucket = -1
            var inputDone = false
            var outputDone = false

            while (!outputDone) {
                // Checking here on every pass turns cancellation into an exception, and the
                // finally block still releases the codec and extractor.
                coroutineContext.ensureActive()
                if (!inputDone) {
                    val inputIndex = decoder.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex)
                        if (inputBuffer != null) {
                            inputBuffer.clear()
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor has no more samples, so an empty
                            // end-of-stream buffer is queued once; after that the loop only drains
                            // output.
                            if (sampleSize < 0) {
                                decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                )
                                inputDone = true
                            } else {
                                decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    sampleSize,
                                    extractor.sampleTime.coerceAtLeast(0L),
                                    0,
                                )
                                extractor.advance()
                            }
                        }
                    }
                }

                // The output step runs even after input is done, and it keeps running until a
                // buffer carries the end-of-stream flag.
                when (val outputIndex = decoder.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)) {
                    // The new rate, channel count and encoding apply to every buffer decoded after
                    // this point.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outputFormat = decoder.outputFormat
                        if (outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE).coerceAtLeast(1)
                        }
                        if (outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                        }
                        if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            pcmEncoding = outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        }
                    }
                    // Nothing to read yet, so the loop simply polls again.
                    MediaCodec.INFO_TRY_AGAIN_LATER,
                    MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                    else -> {
                        if (outputIndex >= 0) {
                            val outputBuffer = decoder.getOutputBuffer(outputIndex)
                            if (outputBuffer != null && info.size > 0) {
                                val newBucket = consumePcmBuffer(
                                    buffer = outputBuffer,
                                    info = info,
                                    sampleRate = sampleRate,
                                    channels = channels,
                                    pcmEncoding = pcmEncoding,
                                    durationMs = durationMs,
                                    peakBuckets = peaks,
                                    squareBuckets = weightedSquares,
                                    countBuckets = sampleCounts,
                                )
                                // maxOf keeps the extent from shrinking when a buffer maps only to
                                // earlier buckets.
                                lastProcessedBucket = maxOf(lastProcessedBucket, newBucket)
                                val now = System.nanoTime()
                                // Partial previews: once early, then by elapsed time or by enough new buckets.
                                val firstPreview = lastProgressBucket < 0 && lastProcessedBucket >= FIRST_PREVIEW_BUCKETS
                                // Stays false until the first preview, because lastProgressAtNs is
                                // 0 until a preview has been sent.
                                val timedPreview = lastProgressAtNs != 0L && now - lastProgressAtNs >= PROGRESS_INTERVAL_NS
                                // With 4096 points the threshold is max(32, 256) = 256 new
                                // buckets; with 200 points it is 32.
                                val spatialPreview = lastProcessedBucket - lastProgressBucket >= maxOf(32, maxPoints / 16)
                                if (lastProcessedBucket >= 0 && (firstPreview || timedPreview || spatialPreview)) {
                                    val partial = WaveformData(
                                        peaks = buildEnvelope(peaks, weightedSquares, sampleCounts, lastProcessedBucket, maxPoints),
                                        durationMs = durationMs,
                                        complete = false,
                                        coverage = ((lastProcessedBucket + 1).toFloat() / maxPoints).coerceIn(0f, 1f),
                                    )
                                    onProgress(partial)
                                    lastProgressBucket = lastProcessedBucket
                                    lastProgressAtNs = now
                                }
                            }
                            // The end-of-stream flag is checked on every output buffer, including
                            // empty ones, which is what ends the loop.
                            outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            decoder.releaseOutputBuffer(outputIndex, false)
                        }
                    }
                }
            }

            // The final envelope covers every bucket; buckets that never received a frame keep a
            // count of 0 and come out as 0.
            return WaveformData(
                peaks = buildEnvelope(peaks, weightedSquares, sampleCounts, maxPoints - 1, maxPoints),
                durationMs = durationMs,
                complete = true,
                coverage = 1f,
            )
        } finally {
            // Errors from stop and release are swallowed so the extractor is still released and
            // any earlier exception is not replaced.
            codec?.let {
                try {
                    it.stop()
                } catch (_: Exception) {
                }
                try {
                    it.release()
                } catch (_: Exception) {
                }
            }
            extractor.release()
        }
    }

    /**
     * Places frames into buckets by presentation time relative to durationMs, not by frame index.
     * It returns the highest bucket touched, or -1 if the buffer holds no whole frame.
     */
    private fun consumePcmBuffer(
        buffer: ByteBuffer,
        info: MediaCodec.BufferInfo,
        sampleRate: Int,
        channels: Int,
        pcmEncoding: Int,
        durationMs: Long,
        peakBuckets: FloatArray,
        squareBuckets: DoubleArray,
        countBuckets: IntArray,
    ): Int {
        // Any encoding other than 8-bit or float is read as 16-bit.
        val bytesPerSample = when (pcmEncoding) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
        val bytesPerFrame = (bytesPerSample * channels).coerceAtLeast(bytesPerSample)
        // A partial frame left at the end of the buffer is ignored.
        val frameCount = info.size / bytesPerFrame
        if (frameCount <= 0) return -1

        // Native byte order is set for the absolute getShort and getFloat reads below.
        buffer.order(ByteOrder.nativeOrder())
        val durationUs = durationMs.coerceAtLeast(1L) * 1_000L
        // Skip frames so that each bucket receives roughly SAMPLES_PER_BUCKET samples.
        val estimatedSourceFrames = (sampleRate * durationMs.coerceAtLeast(1L) / 1_000L).coerceAtLeast(1L)
        val targetSamplesPerBucket = peakBuckets.size * SAMPLES_PER_BUCKET
        val frameStep = (estimatedSourceFrames / targetSamplesPerBucket)
            .coerceAtLeast(1L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
        var highestBucket = -1

        for (frame in 0 until frameCount step frameStep) {
            var strongestChannel = 0f
            for (channel in 0 until channels) {
                val sampleOffset = info.offset + frame * bytesPerFrame + channel * bytesPerSample
                // Skips any channel sample that would fall outside the buffer's valid byte range.
                if (sampleOffset < info.offset || sampleOffset + bytesPerSample > info.offset + info.size) continue
                val magnitude = readPcmMagnitude(buffer, sampleOffset, pcmEncoding)
                // Each frame is represented by the magnitude of its loudest channel.
                if (magnitude > strongestChannel) strongestChannel = magnitude
            }

            // For example, a buffer at 1,000,000 µs with frame 441 at 44100 Hz gives a frame time
            // of 1,010,000 µs.
            val frameTimeUs = info.presentationTimeUs + (frame * 1_000_000L / sampleRate.coerceAtLeast(1))
            // For example, 90,000,000 µs × 4096 / 180,000,000 µs gives bucket 2048; times past the
            // given duration are clamped into the last bucket.
            val bucket = ((frameTimeUs.coerceAtLeast(0L) * peakBuckets.size) / durationUs)
                .toInt()
                .coerceIn(0, peakBuckets.lastIndex)
            peakBuckets[bucket] = maxOf(peakBuckets[bucket], strongestChannel)
            val energy = strongestChannel.toDouble()
            // The sum of squares, together with the count, later gives the bucket's RMS.
            squareBuckets[bucket] += energy * energy
            countBuckets[bucket]++
            highestBucket = maxOf(highestBucket, bucket)
        }
        return highestBucket
    }

    /**
     * Returns a magnitude from 0 to 1. For 8-bit, unsigned byte 128 is silence and byte 0 gives
     * 1.0; for 16-bit, -32768 gives 1.0; float values above 1 are clipped.
     */
    private fun readPcmMagnitude(buffer: ByteBuffer, sampleOffset: Int, pcmEncoding: Int): Float =
        when (pcmEncoding) {
            AudioFormat.ENCODING_PCM_8BIT -> abs(((buffer.get(sampleOffset).toInt() and 0xff) - 128) / 128f)
            AudioFormat.ENCODING_PCM_FLOAT -> abs(buffer.getFloat(sampleOffset))
            else -> abs(buffer.getShort(sampleOffset) / 32768f)
        }.coerceIn(0f, 1f)

    /**
     * Shapes only buckets 0 through processedThrough; all later entries stay 0. A value of -1
     * yields all zeros, because the filtered list is empty.
     */
    private fun buildEnvelope(
        peakBuckets: FloatArray,
        squareBuckets: DoubleArray,
        countBuckets: IntArray,
        processedThrough: Int,
        maxPoints: Int,
    ): List<Float> {
        if (maxPoints <= 0) return emptyList()
        val safeProcessed = processedThrough.coerceIn(-1, maxPoints - 1)
        val rawEnergy = FloatArray(maxPoints)
        for (index in 0..safeProcessed) {
            val count = countBuckets[index]
            if (count <= 0) {
                rawEnergy[index] = 0f
                continue
            }
            // For example, rms 0.3 and peak 0.8 give a transient of 0.5 and a raw value of 0.18 +
            // 0.176 + 0.09 = 0.446.
            val rms = sqrt(squareBuckets[index] / count).toFloat().coerceIn(0f, 1f)
            val peak = peakBuckets[index].coerceIn(0f, 1f)
            val transient = (peak - rms).coerceAtLeast(0f)
            rawEnergy[index] = (rms * RMS_WEIGHT + peak * PEAK_WEIGHT + transient * TRANSIENT_WEIGHT)
                .coerceIn(0f, 1f)
        }

        // Normalize against a high percentile of the non-silent buckets, bounded by the loudest one.
        val nonSilent = rawEnergy.take(safeProcessed + 1).filter { it > SILENCE_FLOOR }.sorted()
        // If every bucket is at or below the silence floor, the raw values are returned without
        // normalization, gating or smoothing.
        if (nonSilent.isEmpty()) return rawEnergy.toList()
        // With 1000 non-silent buckets the index is (999 × 0.982).toInt() = 981.
        val percentile = nonSilent[(nonSilent.lastIndex * NORMALIZATION_PERCENTILE).toInt().coerceIn(0, nonSilent.lastIndex)]
        val peak = nonSilent.last()
        // The divisor is at least 0.76 of the loudest bucket, so the loudest value reaches at most
        // about 1.32 before clamping to 1; the 1e-4 floor keeps the divisor from getting tiny.
        val normalization = maxOf(percentile, peak * PEAK_HEADROOM_RATIO).coerceAtLeast(1e-4f)
        val shaped = FloatArray(maxPoints)
        for (index in 0..safeProcessed) {
            val normalized = (rawEnergy[index] / normalization).coerceIn(0f, 1f)
            // Values at or below the gate become 0, and the rest are rescaled so that 1 still maps
            // to 1. The power of 1.18 then lowers mid values, for example 0.5 becomes about 0.44.
            val gated = if (normalized <= VISUAL_GATE) 0f else ((normalized - VISUAL_GATE) / (1f - VISUAL_GATE)).coerceIn(0f, 1f)
            shaped[index] = gated.toDouble().pow(DYNAMIC_SHAPE_POWER).toFloat()
        }

        // Light three-tap smoothing with the neighbouring buckets.
        val smoothed = FloatArray(maxPoints)
        for (index in 0..safeProcessed) {
            val center = shaped[index]
            // At the edges the center value stands in for the missing neighbour, so buckets
            // outside the processed range never pull values down.
            val previous = if (index > 0) shaped[index - 1] else center
            val next = if (index < safeProcessed) shaped[index + 1] else center
            // The weights add up to 1; for example, a lone 1.0 between two zeros smooths to 0.72.
            smoothed[index] = (center * 0.72f + previous * 0.14f + next * 0.14f).coerceIn(0f, 1f)
        }
        return smoothed.toList()
    }

    /**
     * The key changes whenever the cache version, point count, duration, reported size, MIME type
     * or URI string changes. The size is -1 when it is unknown or the query fails. The result is
     * 64 lowercase hex characters, used as the file name.
     */
    private fun sourceCacheKey(uri: Uri, durationMs: Long, maxPoints: Int): String {
        val resolver = appContext.contentResolver
        val mimeType = resolver.getType(uri).orEmpty()
        val sourceSize = try {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                    cursor.getLong(index)
                } else {
                    -1L
                }
            } ?: -1L
        } catch (_: Exception) {
            -1L
        }
        val raw = "$CACHE_VERSION|$maxPoints|$durationMs|$sourceSize|$mimeType|$uri"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * Any header mismatch or read failure, including a truncated file, deletes the file and
     * returns null.
     */
    private fun readDiskCache(key: String, expectedDurationMs: Long, expectedPoints: Int): WaveformData? {
        val file = cacheFile(key)
        if (!file.isFile) return null
        return try {
            DataInputStream(file.inputStream()).use { input ->
                // Header: magic, version, duration, point count; then one float per point.
                val magic = input.readInt()
                val version = input.readInt()
                val durationMs = input.readLong()
                val count = input.readInt()
                if (magic != CACHE_MAGIC || version != CACHE_VERSION || durationMs != expectedDurationMs ||
                    count != expectedPoints || count <= 0 || count > MAX_CACHE_POINTS
                ) {
                    file.delete()
                    return null
                }
                val peaks = ArrayList<Float>(count)
                repeat(count) { peaks += input.readFloat().coerceIn(0f, 1f) }
                // Refreshing the modification time marks the file as recently used, so
                // trimDiskCache keeps it longer.
                file.setLastModified(System.currentTimeMillis())
                WaveformData(peaks = peaks, durationMs = durationMs, complete = true, coverage = 1f)
            }
        } catch (_: Exception) {
            file.delete()
            null
        }
    }

    private fun writeDiskCache(key: String, data: WaveformData) {
        // Partial previews and empty results are never written.
        if (!data.complete || data.peaks.isEmpty()) return
        val directory = cacheDirectory()
        if (!directory.exists() && !directory.mkdirs()) return
        val target = cacheFile(key)
        // Written to a temporary file first, then renamed over the target.
        val temporary = File(directory, "${target.name}.tmp-${System.nanoTime()}")
        try {
            FileOutputStream(temporary).use { fileOutput ->
                DataOutputStream(fileOutput).use { output ->
                    output.writeInt(CACHE_MAGIC)
                    output.writeInt(CACHE_VERSION)
                    output.writeLong(data.durationMs)
                    output.writeInt(data.peaks.size)
                    data.peaks.forEach { output.writeFloat(it.coerceIn(0f, 1f)) }
                    output.flush()
                    // The data is synced to storage before the rename makes the file visible under
                    // its final name.
                    fileOutput.fd.sync()
                }
            }
            // If the old target cannot be deleted, the new data is dropped and the existing file
            // stays in place.
            if (target.exists() && !target.delete()) {
                temporary.delete()
                return
            }
            if (!temporary.renameTo(target)) temporary.delete()
        } catch (_: Exception) {
            temporary.delete()
        }
    }

    /**
     * Walks the files newest first and deletes every file from the 193rd onward. The running total
     * also counts deleted files, so once 16 MiB is passed, that file and every older one is
     * removed.
     */
    private fun trimDiskCache() {
        val files = cacheDirectory().listFiles { file -> file.isFile && file.name.endsWith(CACHE_EXTENSION) } ?: return
        var totalBytes = 0L
        files.sortedByDescending { it.lastModified() }.forEachIndexed { index, file ->
            totalBytes += file.length()
            if (index >= MAX_DISK_CACHE_FILES || totalBytes > MAX_DISK_CACHE_BYTES) file.delete()
        }
    }

    /**
     * Stored under filesDir, not cacheDir, so the directory is managed only by trimDiskCache.
     */
    private fun cacheDirectory(): File = File(appContext.filesDir, CACHE_DIRECTORY_NAME)

    private fun cacheFile(key: String): File = File(cacheDirectory(), "$key$CACHE_EXTENSION")

    /**
     * Even a read reorders an access-ordered map, so lookups take the same lock as writes.
     */
    private fun memoryGet(key: String): WaveformData? = synchronized(memoryCacheLock) {
        memoryCache[key]
    }

    private fun memoryPut(key: String, data: WaveformData) {
        synchronized(memoryCacheLock) {
            memoryCache[key] = data
            // Removes the least recently accessed entries until at most 12 remain.
            while (memoryCache.size > MAX_MEMORY_CACHE_ENTRIES) {
                val eldest = memoryCache.entries.firstOrNull() ?: break
                memoryCache.remove(eldest.key)
            }
        }
    }

    private companion object {
        const val DEFAULT_POINTS = 4096
        const val CACHE_VERSION = 4
        /**
         * Written first in every cache file and compared on read.
         */
        const val CACHE_MAGIC = 0x41545746
        const val CACHE_DIRECTORY_NAME = "waveform-cache-v4"
        const val CACHE_EXTENSION = ".atwf"
        const val MAX_MEMORY_CACHE_ENTRIES = 12
        const val MAX_DISK_CACHE_FILES = 192
        const val MAX_DISK_CACHE_BYTES = 16L * 1024L * 1024L
        const val MAX_CACHE_POINTS = 65536
        const val CODEC_TIMEOUT_US = 10_000L
        /**
         * 140 ms between time-based previews.
         */
        const val PROGRESS_INTERVAL_NS = 140_000_000L
        const val FIRST_PREVIEW_BUCKETS = 8
        const val SAMPLES_PER_BUCKET = 18L
        const val SILENCE_FLOOR = 0.001f
        const val NORMALIZATION_PERCENTILE = 0.982f
        const val PEAK_HEADROOM_RATIO = 0.76f
        const val VISUAL_GATE = 0.009f
        const val DYNAMIC_SHAPE_POWER = 1.18
        const val RMS_WEIGHT = 0.60f
        const val PEAK_WEIGHT = 0.22f
        const val TRANSIENT_WEIGHT = 0.18f

        val memoryCacheLock = Any()
        // Access-ordered so the first entry is the least recently used one.
        val memoryCache = LinkedHashMap<String, WaveformData>(16, 0.75f, true)
    }
}
