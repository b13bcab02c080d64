package app.lambda

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager

import actions.ActionNode

import androidx.activity.r_2
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.lifecycle.c1_2
import androidx.lifecycle.q0_2

import brush.SizedShaderBrush

import callbacks.EnabledCallback

import clock.FrameClocks

import com.google.accompanist.drawablepainter.DrawablePainter

import composition.CompositeKey
import composition.EncoderHolder
import composition.FrameScheduler
import composition.GroupedKeys
import composition.KeyInfo
import composition.PendingGroup
import composition.SchedulerState

import coroutines.ContextScope
import coroutines.ResumableWaiter
import coroutines.Waiter

import geometry.PackedSize

import graphics.LayerScope

import hashing.OpenHashMap

import holders.ComputedValueHolder
import holders.StoredValueHolder

import interaction.InteractionNode
import interaction.ToggleHolder

import io.sentry.SentryLevel
import io.sentry.e4_2
import io.sentry.m3_2
import io.sentry.z_2

import java.io.File
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

import kotlin.jvm.internal.y_2

import layout.LayerCoordinator
import layout.LayoutState
import layout.PlacePass
import layout.RefreshableNode
import layout.TreeNode

import modifier.ChainNode

import observation.ChangeObserver
import observation.ObservedScope

import painter.PainterCallback

import paths.FilePaths

import platform.PlatformHost
import platform.PlatformOwner

import saveable.SaveableEntry

import tracking.InvalidationTracker
import tracking.TrackedState

/**
 * Runs one of several small actions on [target], chosen by [kind].
 */
class DispatchFunction0(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : Function0<Any?> {

    /**
     * Used for kind 21, so the function must return the File that names the preferences store.
     */
    constructor(function: Function0<*>) : this(function, 21)

    /**
     * Kind 27 only checks that the target is a PlatformOwner; the host is not stored.
     */
    constructor(owner: PlatformOwner, host: PlatformHost) : this(owner, 27)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val node = target as StateHolderNode
                node.heldState = null
                // After the held value is cleared, the node goes through the same three calls as
                // kind 1, and the action reports true.
                android.support.v4.media.session.a_2.x(node)
                io.sentry.config.a_2.y(node)
                androidx.appcompat.app.a_2.B(node)
                return true
            }
            1 -> {
                val node = target as ValueHolderNode
                node.heldValue = null
                android.support.v4.media.session.a_2.x(node)
                io.sentry.config.a_2.y(node)
                androidx.appcompat.app.a_2.B(node)
                return true
            }
            2 -> {
                return q0_2.g(target as c1_2)
            }
            3 -> {
                val toggle = target as ToggleHolder
                toggle.flag.value = !((toggle.flag.value as Boolean))
                return Unit
            }
            4 -> {
                androidx.appcompat.app.a_2.B(target as InteractionNode)
                return Unit
            }
            5 -> {
                // The enabled flag is set before the listener runs, so the listener already sees
                // it as true.
                val callback: r_2 = target as EnabledCallback
                callback.a = true
                val listener = callback.c
                if (listener != null) {
                    (listener as Function0<*>).invoke()
                }
                return Unit
            }
            6 -> {
                val wrapper = target as io.sentry.internal.debugmeta.c_2
                val view = wrapper.b as View
                return view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            }
            7 -> {
                val wrapper = target as m3_2
                val view = wrapper.b as View
                return BaseInputConnection(view, false)
            }
            8 -> {
                val painter = target as VectorPainter
                // The counter is advanced only when j_2 still matches its current value.
                if (painter.j_2 == painter.h.f()) {
                    painter.h.g(painter.h.f() + 1)
                }
                return Unit
            }
            9 -> {
                // Group the entries by key; a key seen more than once collects its entries in a list
                val group = target as PendingGroup
                val size = group.keyInfos.size
                val map = OpenHashMap(size)
                val entries = group.keyInfos
                for (i in 0 until entries.size) {
                    val entry = entries[i] as KeyInfo
                    var value: Any = entry
                    val key: Any = if (entry.objectKey != null) {
                        CompositeKey(entry.key, entry.objectKey)
                    } else {
                        entry.key
                    }
                    // A negative result means the key is absent, and its bitwise inverse is the
                    // free slot. For example, -4 inverts to slot 3.
                    val index = map.findInsertIndex(key)
                    val absent = index < 0
                    val old = if (absent) null else map.values[index]
                    // The first entry for a key is stored as is. The second is combined with it
                    // through x_2.g, and later ones are added to the resulting list.
                    if (old != null) {
                        value = if (old is MutableList<*>) {
                            @Suppress("UNCHECKED_CAST")
                            (old as MutableList<Any?>).apply { add(value) }
                        } else {
                            kotlin.collections.x_2.g(old, value)
                        }
                    }
                    if (absent) {
                        val at = index.inv()
                        map.keys[at] = key
                        map.values[at] = value
                    } else {
                        map.values[index] = value
                    }
                }
                return GroupedKeys(map)
            }
            10 -> {
                val scheduler = target as FrameScheduler
                var awaiter: Waiter? = null
                // The next awaiter is taken under the lock but resumed only after the block is
                // left. A scheduler at or below ShuttingDown throws instead, with closeCause
                // attached.
                synchronized(scheduler.stateLock) {
                    awaiter = scheduler.nextAwaiter()
                    if ((scheduler.state.value as SchedulerState).compareTo(SchedulerState.ShuttingDown) <= 0) {
                        val cancellation = CancellationException("Recomposer shutdown; frame clock awaiter will never resume")
                        cancellation.initCause(scheduler.closeCause)
                        throw cancellation
                    }
                }
                if (awaiter != null) {
                    (awaiter as ResumableWaiter).resumeWith(Result.success(Unit))
                }
                return Unit
            }
            11 -> {
                val sized = target as SizedShaderBrush
                // 9205357640488583168L is the sentinel for a size that is not set
                if ((sized.size.value as PackedSize).packedValue != 9205357640488583168L && !PackedSize.isEmpty((sized.size.value as PackedSize).packedValue)) {
                    return sized.brush.createShader((sized.size.value as PackedSize).packedValue)
                }
                return null
            }
            12 -> return (target as io.sentry.android.replay.capture.d_2).h
            13 -> {
                // A supplied executor is reused; otherwise a new single-thread scheduled executor
                // is created.
                return (target as ScheduledExecutorService?)
                    ?: Executors.newSingleThreadScheduledExecutor(z_2(4))
            }
            14 -> {
                val holder = target as EncoderHolder
                val config = holder.config as io.sentry.android.replay.video.a_2
                val options = holder.options as e4_2
                var bitRate = config.e
                // If codec info can't be read, the configured bit rate is used unchanged.
                try {
                    val capabilities = (holder.codec as MediaCodec).codecInfo.getCapabilitiesForType("video/avc")
                    val videoCaps = capabilities.videoCapabilities
                    if (!videoCaps.bitrateRange.contains(bitRate)) {
                        options.logger.l(
                            SentryLevel.DEBUG,
                            "Encoder doesn't support the provided bitRate: $bitRate, the value will be clamped to the closest one"
                        )
                        // An out-of-range bit rate is moved to the nearest bound of the encoder's
                        // supported range.
                        bitRate = videoCaps.bitrateRange.clamp(bitRate.toInt()).toInt()
                    }
                } catch (e: Throwable) {
                    options.logger.f(SentryLevel.DEBUG, "Could not retrieve MediaCodec info", e)
                }
                val format = MediaFormat.createVideoFormat("video/avc", config.b, config.c)
                // Surface color format means frames arrive through an input Surface, not through
                // byte buffers.
                format.setInteger("color-format", CodecCapabilities.COLOR_FormatSurface)
                format.setInteger("bitrate", bitRate)
                format.setFloat("frame-rate", config.d)
                format.setInteger("i-frame-interval", 6)
                return format
            }
            15 -> return (target as StoredValueHolder).storedValue
            16 -> return (target as ComputedValueHolder).computeValue()
            17 -> return PainterCallback(target as DrawablePainter)
            18 -> {
                val entry = target as SaveableEntry
                val factory = entry.saver
                // Saving before the value is set fails with IllegalArgumentException.
                val key = entry.value ?: throw IllegalArgumentException("Value should be initialized")
                return factory.save(entry, key)
            }
            19 -> {
                // The whole pass repeats for as long as drainChanges reports more work.
                do {
                    val observer = target as ChangeObserver
                    synchronized(observer.scopes) {
                        // While a pass is already notifying, a nested call skips the scopes and
                        // goes straight to draining.
                        if (!observer.isNotifying) {
                            observer.isNotifying = true
                            try {
                                val list = observer.scopes
                                val count = list.size
                                if (count > 0) {
                                    val objects = list.content
                                    var i = 0
                                    do {
                                        val scope = objects[i] as ObservedScope
                                        val changed = scope.changedValues
                                        val keys = changed.elements
                                        val metadata = changed.metadata
                                        val len = metadata.size
                                        val last = len - 2
                                        if (last >= 0) {
                                            var block = 0
                                            // Each metadata word covers 8 slots; a slot byte below 128 is occupied
                                            while (true) {
                                                var readable = metadata[block]
                                                if (((readable.inv() shl 7) and readable and -9187201950435737472L) != -9187201950435737472L) {
                                                    // The final block is capped at 7 slots. If block
                                                    // equals last, 0.inv() is -1 and ushr 31 gives 1, so
                                                    // limit is 7; for earlier blocks the difference is
                                                    // negative and limit stays 8.
                                                    val limit = 8 - ((block - last).inv() ushr 31)
                                                    for (n in 0 until limit) {
                                                        if ((readable and 0xFFL) < 128L) {
                                                            // A slot index is the block times 8 plus the
                                                            // position inside the block. For example, block 2
                                                            // and n 3 give key 19.
                                                            val key = keys[(block shl 3) + n]
                                                            scope.onChanged.invoke(key)
                                                        }
                                                        readable = readable shr 8
                                                    }
                                                    // A short final block ends the scan.
                                                    if (limit != 8) break
                                                }
                                                if (block == last) break
                                                block++
                                            }
                                        }
                                        // Each scope's changes are cleared after its callbacks, so
                                        // the next pass sees only new ones.
                                        changed.clear()
                                        i++
                                    } while (i < count)
                                }
                            } finally {
                                // The flag is reset even when a callback throws, so later calls
                                // are not blocked.
                                observer.isNotifying = false
                            }
                        }
                    }
                } while (ChangeObserver.drainChanges(target as ChangeObserver))
                return Unit
            }
            20 -> {
                val tracker = target as InvalidationTracker
                // The flag is cleared before the work starts.
                tracker.isScheduled = false
                // A set ensures each node is refreshed once, even when both lists report it.
                val set = HashSet<RefreshableNode>()
                val modifiedPre = tracker.layoutNodes
                if (modifiedPre.size > 0) {
                    val nodes = modifiedPre.content
                    // Nodes and their snapshots are parallel lists with the same index. Both are
                    // cleared together afterwards so they stay aligned.
                    val snapshots = tracker.layoutNodeStates.content
                    var i = 0
                    do {
                        val node = nodes[i] as TreeNode
                        val snapshot = snapshots[i] as TrackedState
                        val head = node.chain.head as ChainNode
                        // Detached nodes are skipped, but they are still cleared from the lists.
                        if (head.isAttached) {
                            InvalidationTracker.collect(head, snapshot, set)
                        }
                        i++
                    } while (i < modifiedPre.size)
                }
                modifiedPre.clear()
                tracker.layoutNodeStates.clear()
                val modifiedPost = tracker.nodes
                if (modifiedPost.size > 0) {
                    val nodes = modifiedPost.content
                    val snapshots = tracker.nodeStates.content
                    var i = 0
                    do {
                        val node: ChainNode = nodes[i] as RefreshableNode
                        val snapshot = snapshots[i] as TrackedState
                        if (node.isAttached) {
                            InvalidationTracker.collect(node, snapshot, set)
                        }
                        i++
                    } while (i < modifiedPost.size)
                }
                modifiedPost.clear()
                tracker.nodeStates.clear()
                val iterator = set.iterator()
                while (iterator.hasNext()) {
                    // Refreshing waits until both lists have been collected and cleared.
                    iterator.next().refresh()
                }
                return Unit
            }
            21 -> {
                val file = (target as Function0<*>).invoke() as File
                // A name without a dot yields an empty extension and fails the check. For example,
                // "settings.preferences_pb" passes.
                if (file.name.substringAfterLast('.', "") == "preferences_pb") {
                    return FilePaths.of(file.absoluteFile)
                }
                throw IllegalStateException(
                    (("File extension for file: $file does not match required extension for Preferences file: preferences_pb")
                        as CharSequence).toString()
                )
            }
            22 -> {
                val nodeState = (target as TreeNode).layoutState
                nodeState.placePass.layoutPending = true
                val alignment = nodeState.lookaheadPass
                // The lookahead pass exists only on some nodes, so it is marked only when present.
                if (alignment != null) {
                    alignment.layoutPending = true
                }
                return Unit
            }
            23 -> {
                val pass = target as PlacePass
                val root = pass.layoutState
                // Place order numbering restarts at 0 for this pass.
                root.nextPlaceOrder = 0
                val rootEntries = root.node.children()
                if (rootEntries.size > 0) {
                    val nodes = rootEntries.content
                    var i = 0
                    do {
                        val state = (nodes[i] as TreeNode).layoutState.placePass
                        state.previousPlaceOrder = state.placeOrder
                        // Every child starts as unplaced with order Int.MAX_VALUE. A child that
                        // placeChildren doesn't reach keeps that value.
                        state.placeOrder = Int.MAX_VALUE
                        state.isPlaced = false
                        if (state.usage == 2) {
                            state.usage = 3
                        }
                        i++
                    } while (i < rootEntries.size)
                }
                val depthEntries = pass.layoutState.node.children()
                if (depthEntries.size > 0) {
                    val nodes = depthEntries.content
                    var i = 0
                    do {
                        val state = (nodes[i] as TreeNode).layoutState.placePass
                        state.alignment.javaClass
                        i++
                    } while (i < depthEntries.size)
                }
                pass.coordinator().result().placeChildren()
                val updated = pass.layoutState.node
                val nodes = updated.children()
                if (nodes.size > 0) {
                    val items = nodes.content
                    var i = 0
                    do {
                        val node = items[i] as TreeNode
                        // Any change in a child's place order invalidates the parent's order and
                        // children. Children left at Int.MAX_VALUE are also marked not placed.
                        if (node.layoutState.placePass.previousPlaceOrder != node.placeOrder()) {
                            updated.invalidateOrder()
                            updated.invalidateChildren()
                            if (node.placeOrder() == Int.MAX_VALUE) {
                                node.layoutState.placePass.markNotPlaced()
                            }
                        }
                        i++
                    } while (i < nodes.size)
                }
                val parentEntries = updated.children()
                if (parentEntries.size > 0) {
                    val nodes = parentEntries.content
                    var i = 0
                    do {
                        val state = (nodes[i] as TreeNode).layoutState.placePass.alignment
                        state.javaClass
                        state.dirty = false
                        i++
                    } while (i < parentEntries.size)
                }
                return Unit
            }
            24 -> {
                val state = target as LayoutState
                state.outerCoordinator().applyPending(state.pendingValue)
                return Unit
            }
            25 -> {
                val scope: LayerScope = LayerCoordinator.sharedLayerScope
                (target as Function1<Any?, *>).invoke(scope)
                // The block configures the shared scope first; the outline is then built from its
                // final shape, size, direction and density.
                scope.outline = scope.shape.createOutline(scope.size, scope.layoutDirection, scope.density)
                return Unit
            }
            26 -> {
                return FrameClocks.fromContext((target as ContextScope).coroutineContext)
            }
            27 -> {
                target as PlatformOwner
                return Unit
            }
            28 -> {
                ((target as y_2).a as Function0<*>).invoke()
                return Unit
            }
            else -> {
                val node = target as ActionNode
                // The action runs, and the call always reports true.
                node.onAction.invoke()
                return true
            }
        }
    }
}
