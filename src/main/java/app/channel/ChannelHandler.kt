/*
 * A single class serves many unrelated roles, and which role applies depends on `kind` and on the
 * object stored in `target`. Each method casts `target` to the one type it needs, so calling a
 * method meant for another role fails with a cast error. The roles are: answering platform-view
 * and cursor channel calls; turning user data into protobuf values while recording a field mask
 * and field transforms; rebuilding byte-string ropes on a stack; and reference-counting shared
 * resources. The data path runs from a `parse*` entry point, which creates a `ParseState` with a
 * source number, into the recursive `encodeValue`, which records mask paths and transforms into
 * that state. `acquire` and `release` must be paired: a count that drops to zero schedules
 * destruction, and a later `acquire` cancels it.
 */
package app.channel

import accumulation.ParseState
import actions.DeferredAction
import android.app.Activity
import android.util.Log
import android.view.PointerIcon
import channels.MethodChannelLink
import com.google.android.gms.measurement.api.AppMeasurementSdk
import com.google.protobuf.ByteString
import com.google.protobuf.RopeByteString
import common.Guard
import documents.ArrayRemoveSpec
import documents.ArrayUnionSpec
import documents.BinaryData
import documents.BsonTimestampData
import documents.DeleteMarker
import documents.DocumentLink
import documents.FieldPathInput
import documents.FieldValueSpec
import documents.IncrementSpec
import documents.MaxBound
import documents.MinBound
import documents.ObjectIdData
import documents.RegexData
import documents.ServerTimestampMarker
import documents.ValueHolder
import documents.ValueWrapper
import documents.VectorData
import elements.Accumulator
import elements.ElementKey
import encoding.TextEncoding
import engine.MessengerHost
import flowimpl.CheckedCollector
import flows.DataCollector
import flows.DataFlow
import folding.ElementLookup
import folding.Folder
import futures.BaseFuture
import futures.FailureValue
import grpcsupport.CachedInstance
import grpcsupport.InstancePool
import grpcsupport.LoggingRunnable
import grpcsupport.ManagedTransport
import grpcsupport.PooledValue
import grpcsupport.ResourceCache
import grpcsupport.SharedResource
import grpcsupport.ThreadFactories
import handlers.DispatchingHandler
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.n_2
import io.flutter.plugin.platform.o_2
import items.ContextItem
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import jobs.DispatchRunnable
import kotlin.coroutines.coroutineContext
import layoutinfo.LayoutConsumer
import mapping.PathTrail
import mapping.PlainTypeConverter
import measurement.ResponseCallback
import measurement.UploadManager
import messages.MessageChannelLink
import methodcalls.ChannelCall
import methodcalls.ChannelCallHandler
import methodcalls.CursorChannel
import methodcalls.JsonCallCodec
import methodcalls.JsonPayloadCodec
import methodcalls.MessageSender
import methodcalls.StandardCallCodec
import model.DatabaseRef
import model.DocumentFieldPath
import model.ObjectData
import model.ValueEncoder
import okhttpstream.ClientStream
import okhttpstream.TransportState
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import overlays.OverlayRenderer
import overlays.OverlayTask
import parsing.ParseScope
import pipelines.PipelineExpression
import preconditions.Checks
import protovalues.Assertions
import protovalues.ProtoArray
import protovalues.ProtoMap
import protovalues.ProtoValue
import records.Slot
import reflection.ClassInfo
import storage.PreferenceStore
import tasks.LogRecord
import tasks.SuccessListener
import tasksupport.ResultFuture
import telemetry.EventSink
import telemetry.Reporter
import tracing.TaskTracer
import transforms.ArrayRemoveTransform
import transforms.ArrayUnionTransform
import transforms.FieldSelection
import transforms.FieldTransformEntry
import transforms.IncrementTransform
import transforms.ServerTimestampTransform
import transport.Headers
import ui.LookupMap
import viewcalls.CallResult
import viewcalls.TouchData
import viewchannel.PlatformViewsChannel
import viewfactories.ViewFactory
import windowadapter.ConsumerInvocationHandler
import windowadapter.ListenerSubscription
import writes.ParsedWrite

/**
 * `kind` picks the branch in `fold`, `acquire`, `release` and the messenger constructor, and
 * `target` holds the one object each method casts and works on; kind 22 marks a pooled value that
 * is never counted.
 */
class ChannelHandler(val kind: Int, var target: Any?) : ChannelDelegate, Folder, DataFlow, ChannelCallHandler,
    SuccessListener, OverlayTask, InstancePool, ResponseCallback, PreferenceStore {
    /**
     * Kind 0 keeps the measurement SDK object as the target, after the guard check on it.
     */
    constructor(sdk: AppMeasurementSdk?) : this(0, sdk) {
        Guard.checkNotNull(sdk)
    }

    /**
     * When the channel has no handler, the call returns without ever answering `result`. Every
     * other handled method answers through `result.success`, `result.error` or
     * `result.notImplemented`.
     */
    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        val channel = target as PlatformViewsChannel
        if (channel.handler != null) {
            val method = call.method
            val arguments = call.arguments
            when (method) {
                "create" -> {
                    // The map carries "id", "viewType", "direction" and optionally "params" as raw
                    // bytes.
                    val map = arguments as Map<*, *>
                    var buffer: ByteBuffer? = null
                    if (map.containsKey("params")) {
                        // The buffer wraps the received array directly, so decoding reads the same
                        // bytes without copying them.
                        buffer = ByteBuffer.wrap(map["params"] as ByteArray)
                    }
                    try {
                        val id = map["id"] as Int
                        val viewType = map["viewType"] as String?
                        val direction = map["direction"] as Int
                        val controller = (channel.handler as n_2).p_2 as o_2
                        // An unknown view type throws here, and the catch below turns that into an
                        // "error" reply that carries the stack trace.
                        val factory = (controller.o.p_2 as HashMap<*, *>)[viewType] as ViewFactory?
                            ?: throw IllegalStateException("Trying to create a platform view of unregistered type: $viewType")

                        val createArgs: Any?
                        if (buffer != null) {
                            val codec = factory.argsCodec
                            // Creation arguments are decoded with the factory's own codec only
                            // when "params" was sent; otherwise the factory gets null.
                            createArgs = codec.decodeMessage(buffer)
                        } else {
                            createArgs = null
                        }
                        val platformView: PlatformView = factory.create(createArgs)
                        val view = platformView.view
                        // A factory that yields no Android view is treated like an unregistered
                        // type and reported through `result.error`.
                        if (view == null) {
                            throw IllegalStateException("PlatformView#getView() returned null, but an Android view reference was expected.")
                        }
                        // The direction is set on the view before it is stored under its id, so
                        // the stored view already has it.
                        view.layoutDirection = direction
                        controller.w.put(id, platformView)
                        result.success(null)
                    } catch (e: IllegalStateException) {
                        result.error("error", Log.getStackTraceString(e), null)
                    }
                }

                "clearFocus" -> {
                    // For this method the arguments are the bare integer id, not a map.
                    val id = arguments as Int
                    try {
                        (channel.handler as n_2).p(id)
                        result.success(null)
                    } catch (e: IllegalStateException) {
                        result.error("error", Log.getStackTraceString(e), null)
                    }
                }

                "touch" -> {
                    // The touch arrives as a positional list of at least 16 values. Entries 9 and
                    // 10 are doubles narrowed to float, entry 15 is any Number widened to long,
                    // and entries 5 and 6 pass through without a cast.
                    val list = arguments as List<*>
                    val touch = TouchData(
                        list[0] as Int,
                        list[1] as Number,
                        list[2] as Number,
                        list[3] as Int,
                        list[4] as Int,
                        list[5],
                        list[6],
                        list[7] as Int,
                        list[8] as Int,
                        (list[9] as Double).toFloat(),
                        (list[10] as Double).toFloat(),
                        list[11] as Int,
                        list[12] as Int,
                        list[13] as Int,
                        list[14] as Int,
                        (list[15] as Number).toLong()
                    )
                    try {
                        (channel.handler as n_2).h(touch)
                        result.success(null)
                    } catch (e: IllegalStateException) {
                        result.error("error", Log.getStackTraceString(e), null)
                    }
                }

                "setDirection" -> {
                    // Both "id" and "direction" must be present and must be Ints.
                    val map = arguments as Map<*, *>
                    val id = map["id"] as Int
                    val direction = map["direction"] as Int
                    try {
                        (channel.handler as n_2).g(id, direction)
                        result.success(null)
                    } catch (e: IllegalStateException) {
                        result.error("error", Log.getStackTraceString(e), null)
                    }
                }

                "isSurfaceControlEnabled" -> {
                    // The reply is false whenever the JNI reference is absent. This branch has no
                    // try block and always answers.
                    val flutterJni: FlutterJNI? = ((channel.handler as n_2).p_2 as o_2).s
                    result.success(if (flutterJni != null) flutterJni.IsSurfaceControlEnabled() else false)
                }

                "dispose" -> {
                    // The id is read from a map here, unlike "clearFocus", which takes the bare
                    // integer.
                    val id = (arguments as Map<*, *>)["id"] as Int
                    try {
                        (channel.handler as n_2).t(id)
                        result.success(null)
                    } catch (e: IllegalStateException) {
                        result.error("error", Log.getStackTraceString(e), null)
                    }
                }

                else -> {
                    // Any method name not listed above is answered as not implemented.
                    result.notImplemented()
                }
            }
        }
    }

    /**
     * Forwards to the target store, and the wrapping lambda calls `transform` with each value it
     * receives.
     */
    override suspend fun delegate(transform: suspend (Any?) -> Any?): Any? {
        return (target as PreferenceStore).delegate { transform(it) }
    }

    /**
     * The collector is wrapped with the current coroutine context before the stored block runs
     * with it as receiver. The finally step releases the wrapper's intercepted state even when the
     * block throws or is cancelled.
     */
    override suspend fun collectWithContinuation(collector: DataCollector) {
        val safeCollector = CheckedCollector(collector, coroutineContext)
        try {
            (target as suspend DataCollector.() -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * Kind 5 counts keys that the target lookup cannot find; for example, an accumulated value of
     * 2 and an absent key give 3, while a present key leaves it at 2. Every other kind joins the
     * target key with `key` and hands the item to the accumulator.
     */
    override fun fold(key: ElementKey, current: Any?, accumulated: Any?): Any? {
        when (kind) {
            5 -> {
                val count: Int = accumulated as Int
                if ((target as ElementLookup).find(key) == null) {
                    return count + 1
                }
                return count
            }

            else -> {
                val item = current as ContextItem
                val accumulator = accumulated as Accumulator
                val ownKey = target as ElementKey
                return accumulator.accept(ownKey.combine(key), item)
            }
        }
    }

    /**
     * The style name is turned into a system pointer icon on the cursor channel's view. Any name
     * missing from the table falls back to the arrow icon that "basic" uses.
     */
    fun setCursorStyle(style: String) {
        val view = (target as CursorChannel).view
        val basicType = PointerIcon.TYPE_ARROW
        // The table is filled once and kept in a static field for all later calls. Several names
        // share one icon type; for example the four horizontal resize names all map to the same
        // value.
        if (CursorChannel.cursorMap == null) {
            val cursors = LookupMap(0)
            cursors.put("alias", PointerIcon.TYPE_ALIAS)
            val allScrollType = PointerIcon.TYPE_ALL_SCROLL
            cursors.put("allScroll", allScrollType)
            cursors.put("basic", basicType)
            cursors.put("cell", PointerIcon.TYPE_CELL)
            val clickType = PointerIcon.TYPE_HAND
            cursors.put("click", clickType)
            val contextMenuType = PointerIcon.TYPE_CONTEXT_MENU
            cursors.put("contextMenu", contextMenuType)
            val copyType = PointerIcon.TYPE_COPY
            cursors.put("copy", copyType)
            val noDropType = PointerIcon.TYPE_NO_DROP
            cursors.put("forbidden", noDropType)
            val grabType = PointerIcon.TYPE_GRAB
            cursors.put("grab", grabType)
            val grabbingType = PointerIcon.TYPE_GRABBING
            cursors.put("grabbing", grabbingType)
            val helpType = PointerIcon.TYPE_HELP
            cursors.put("help", helpType)
            // "move" reuses the all-scroll icon rather than having its own type.
            cursors.put("move", allScrollType)
            cursors.put("none", PointerIcon.TYPE_NULL)
            // "noDrop" and "forbidden" share the same no-drop icon.
            cursors.put("noDrop", noDropType)
            val preciseType = PointerIcon.TYPE_CROSSHAIR
            cursors.put("precise", preciseType)
            val textType = PointerIcon.TYPE_TEXT
            cursors.put("text", textType)
            val horizontalResizeType = PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW
            cursors.put("resizeColumn", horizontalResizeType)
            val verticalResizeType = PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW
            cursors.put("resizeDown", verticalResizeType)
            val upRightDiagonalType = PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW
            cursors.put("resizeDownLeft", upRightDiagonalType)
            val upLeftDiagonalType = PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW
            cursors.put("resizeDownRight", upLeftDiagonalType)
            cursors.put("resizeLeft", horizontalResizeType)
            cursors.put("resizeLeftRight", horizontalResizeType)
            cursors.put("resizeRight", horizontalResizeType)
            cursors.put("resizeRow", verticalResizeType)
            cursors.put("resizeUp", verticalResizeType)
            cursors.put("resizeUpDown", verticalResizeType)
            cursors.put("resizeUpLeft", upLeftDiagonalType)
            cursors.put("resizeUpRight", upRightDiagonalType)
            cursors.put("resizeUpLeftDownRight", upLeftDiagonalType)
            cursors.put("resizeUpRightDownLeft", upRightDiagonalType)
            val verticalTextType = PointerIcon.TYPE_VERTICAL_TEXT
            cursors.put("verticalText", verticalTextType)
            val waitType = PointerIcon.TYPE_WAIT
            cursors.put("wait", waitType)
            val zoomInType = PointerIcon.TYPE_ZOOM_IN
            cursors.put("zoomIn", zoomInType)
            val zoomOutType = PointerIcon.TYPE_ZOOM_OUT
            cursors.put("zoomOut", zoomOutType)
            CursorChannel.cursorMap = cursors
        }

        // For example, "resizeLeft" gives the horizontal double arrow, while an unlisted name such
        // as "pointer" gives the arrow.
        val iconType = CursorChannel.cursorMap.getOrDefault(style, basicType)
        view.setPointerIcon(PointerIcon.getSystemIcon(view.context, iconType))
    }

    /**
     * Java arrays are rejected before conversion. The value is converted from the root path, and
     * the result must encode to a map: a String input, for example, encodes to a string value and
     * is rejected with its class name in the message.
     */
    fun parseObject(input: Any, scope: ParseScope): ObjectData {
        if (input.javaClass.isArray) {
            throw IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was an array")
        }

        val value = encodeValue(PlainTypeConverter.convert(input, PathTrail.ROOT), scope)
        if (!value!!.hasMapValue()) {
            val message =
                "Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: " + input.javaClass.name
            throw IllegalArgumentException(message)
        }
        return ObjectData(value)
    }

    /**
     * Forwards every argument unchanged to the upload manager held as target.
     */
    override fun onResponse(url: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<*, *>?) {
        (target as UploadManager).handleResponse(url, status, error, body, headers)
    }

    /**
     * Plain objects are first turned into encodable data by the converter, starting at the root
     * trail, and then encoded under the given scope.
     */
    fun toValue(input: Any?, scope: ParseScope): ProtoValue? {
        return encodeValue(PlainTypeConverter.convert(input, PathTrail.ROOT), scope)
    }

    override fun getData(): DataFlow {
        return (target as PreferenceStore).getData()
    }

    /**
     * A dynamic proxy implementing `java.util.function.Consumer` is created through the target
     * class loader; its invocation handler passes each call on to `consumer`. The add method is
     * then called by reflection. The remove method is looked up now, so the returned subscription
     * can later unregister the same proxy instance.
     */
    fun registerLayoutListener(
        windowComponent: Any,
        consumedType: ClassInfo,
        activity: Activity,
        consumer: LayoutConsumer
    ): ListenerSubscription {
        // The argument order, activity then listener, matches the reflected (Activity, Consumer)
        // signature.
        val arguments = arrayOfNulls<Any?>(2)
        arguments[0] = activity
        val handler = ConsumerInvocationHandler(consumedType, consumer)
        val listener: Any = Proxy.newProxyInstance(
            target as ClassLoader?,
            arrayOf(getConsumerClass()),
            handler
        )
        arguments[1] = listener
        windowComponent.javaClass.getMethod(
            "addWindowLayoutInfoListener",
            Activity::class.java,
            getConsumerClass()
        ).invoke(windowComponent, *arguments)
        val method: Method = windowComponent.javaClass.getMethod(
            "removeWindowLayoutInfoListener",
            getConsumerClass()
        )
        return ListenerSubscription(
            method,
            windowComponent,
            listener
        )
    }

    /**
     * A piece counted as balanced either joins the stack as-is or is merged with shorter prefixes.
     * Any other piece must be a rope and is split into its left and right halves, and those are
     * appended in order, so leaves arrive in byte order. The stack head always holds the bytes
     * that came most recently.
     */
    fun appendRope(piece: ByteString) {
        if (piece.isBalanced()) {
            val size = piece.size()
            // The depth table is sorted, so the search finds the bin for this size. For example, a
            // size that falls between entries 4 and 5 makes the search return -6, and the two
            // steps below turn that into 4.
            var depthBin = Arrays.binarySearch(RopeByteString.minLengthByDepth, size)
            if (depthBin < 0) {
                // Turn the insertion point into the index of the next smaller bin.
                depthBin++
                depthBin = -depthBin - 1
            }
            // Merging happens only when the newest prefix is shorter than the minimum for the next
            // depth; otherwise the piece is simply pushed.
            val binEnd = RopeByteString.minLength(depthBin + 1)
            val prefixes = target as ArrayDeque<ByteString>
            if (!prefixes.isEmpty() && prefixes.peek().size() < binEnd) {
                val binStart = RopeByteString.minLength(depthBin)
                var newTree: ByteString = prefixes.pop()
                // Merge the shorter prefixes on the stack into one tree first.
                while (!prefixes.isEmpty() && prefixes.peek().size() < binStart) {
                    val left = prefixes.pop()
                    newTree = RopeByteString(left, newTree)
                }
                // The popped prefixes hold earlier bytes, so they go on the left and the new piece
                // on the right, which keeps the byte order.
                var rope = RopeByteString(newTree, piece)
                while (!prefixes.isEmpty()) {
                    val totalLength = rope.totalLength
                    var bin = Arrays.binarySearch(RopeByteString.minLengthByDepth, totalLength)
                    if (bin < 0) {
                        bin++
                        bin = -bin - 1
                    }
                    // The comparison uses the next depth's minimum. A prefix at least that long
                    // stays a separate stack entry, and shorter ones are folded into the rope.
                    bin++
                    val binLimit = RopeByteString.minLength(bin)
                    if (prefixes.peek().size() >= binLimit) {
                        break
                    }
                    val left = prefixes.pop()
                    // The popped prefix comes before the rope in byte order, so it becomes the
                    // left child.
                    rope = RopeByteString(left, rope)
                }
                prefixes.push(rope)
                return
            }
            prefixes.push(piece)
            return
        }
        if (piece !is RopeByteString) {
            throw IllegalArgumentException("Has a new type of ByteString been created? Found " + piece.javaClass)
        }
        appendRope(piece.left)
        appendRope(piece.right)
    }

    /**
     * Kind 22 returns the pooled value with no counting at all. Other kinds share one cached
     * instance per resource under the cache lock: it is created on first use, any pending destroy
     * is cancelled without interrupting it, and the count goes up. For example, two acquires
     * followed by one release leave the count at 1.
     */
    fun acquire(): Any? {
        when (kind) {
            22 -> {
                return target
            }

            else -> {
                val resource = target as SharedResource
                val cache = ResourceCache.holder
                val instance = synchronized(cache) {
                    var cached = cache.instances[resource]
                    if (cached == null) {
                        cached = CachedInstance(resource.create())
                        cache.instances[resource] = cached
                    }
                    val destroyTask = cached.destroyTask
                    if (destroyTask != null) {
                        destroyTask.cancel(false)
                        cached.destroyTask = null
                    }
                    cached.refCount++
                    cached.instance
                }
                return instance
            }
        }
    }

    /**
     * A separate state with source 4 is used for the list elements. Each element gets a null path
     * and the array flag, so sentinels inside it are rejected as "inside arrays", and a nested
     * list such as [[1]] is rejected as a nested array.
     */
    fun convertList(list: List<*>): ArrayList<ProtoValue?> {
        val accumulator = ParseState(4, 1)
        val converted = ArrayList<ProtoValue?>(list.size)
        var index = 0
        while (index < list.size) {
            val element = list[index]
            val root = accumulator.rootContext()
            converted.add(toValue(element, ParseScope(root.data, null, true, 3)))
            index++
        }
        return converted
    }

    /**
     * The order of checks matters. Maps recurse with child paths. Field-value sentinels are
     * handled before any mask path is recorded, and they return null, meaning "no stored value".
     * Every other value with a path is added to the mask before it is encoded.
     */
    fun encodeValue(input: Any?, scope: ParseScope): ProtoValue? {
        val accumulator = scope.data as ParseState
        val path = scope.path as DocumentFieldPath?
        if (input is Map<*, *>) {
            // An empty map is still a real value. A non-empty path records it in the mask, so that
            // a nested {} is written, while the root adds no path.
            if (input.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    scope.addToFieldMask(path)
                }
                val builder = ProtoValue.newBuilder()
                builder.setMapValue(ProtoMap.getDefaultInstance())
                return builder.build()
            }
            val mapBuilder = ProtoMap.newBuilder()
            for (entry in input.entries) {
                // Only String keys are accepted, because each key becomes both a path segment and
                // a protobuf field name.
                if (entry.key !is String) {
                    throw scope.createError(String.format("Non-String Map key (%s) is not allowed", entry.key))
                }
                val key = entry.key as String
                val value = entry.value
                // Inside arrays the path is null, and the children keep that null path, so
                // sentinels nested under array elements are rejected too.
                val childPath = if (path == null) null else path.append(key)
                val childScope = ParseScope(accumulator, childPath, false, 3)
                childScope.validatePathSegment(key)
                val encoded = encodeValue(value, childScope)
                // A null result means a sentinel was turned into a transform or a mask entry, so
                // its key is left out of the map.
                if (encoded != null) {
                    mapBuilder.putField(encoded, key)
                }
            }
            val builder = ProtoValue.newBuilder()
            builder.setMapValueBuilder(mapBuilder)
            return builder.build()
        }
        if (input is FieldValueSpec) {
            if (!scope.isWrite()) {
                throw scope.createError(input.methodName() + "() can only be used with set() and update()")
            }
            // A null path only happens under an array element, where transforms cannot be
            // addressed.
            if (path == null) {
                throw scope.createError(input.methodName() + "() is not currently supported inside arrays")
            }
            if (input is DeleteMarker) {
                val source = accumulator.source
                // Source 2 comes from `parseSetData` and source 3 from `parseUpdateMap`. Only
                // source 2 accepts a nested delete, by masking the path and storing nothing;
                // source 3 handles top-level deletes before encoding, so any delete reaching this
                // point is nested.
                if (source == 2) {
                    scope.addToFieldMask(path)
                    return null
                }
                if (source == 3) {
                    Assertions.hardAssert(
                        "FieldValue.delete() at the top level should have already been handled.",
                        path.segments.size > 0
                    )
                    throw scope.createError("FieldValue.delete() can only appear at the top level of your update data")
                }
                throw scope.createError("FieldValue.delete() can only be used with update() and set() with SetOptions.merge()")
            }
            if (input is ServerTimestampMarker) {
                // The timestamp becomes a transform on this path, and no value or mask entry is
                // produced for it.
                scope.addToFieldTransforms(path, ServerTimestampTransform.INSTANCE)
                return null
            }
            if (input is ArrayUnionSpec) {
                // The union elements are encoded by `convertList`, so they cannot contain
                // sentinels or nested lists.
                val list = convertList(input.elements)
                scope.addToFieldTransforms(path, ArrayUnionTransform(list))
                return null
            }
            if (input is ArrayRemoveSpec) {
                val list = convertList(input.elements)
                scope.addToFieldTransforms(path, ArrayRemoveTransform(list))
                return null
            }
            // Only the increment type should remain at this point; any other sentinel class fails
            // the assertion.
            if (input !is IncrementSpec) {
                Assertions.fail("Unknown FieldValue type: %s", input.javaClass.name)
            }
            // The operand is parsed on its own with source 4 and must produce a non-null value
            // with no transforms.
            val operand = parseUpdateData(input.operand, false)
            scope.addToFieldTransforms(path, IncrementTransform(operand))
            return null
        }
        if (path != null) {
            // Lists and leaf values are masked as a whole at their own path; their elements get
            // null paths and add nothing more.
            scope.addToFieldMask(path)
        }
        if (input is List<*>) {
            // The flag marks a scope created for an array element. A list found there is a nested
            // array, and that is allowed only for source 5.
            if (scope.flag && accumulator.source != 5) {
                throw scope.createError("Nested arrays are not supported")
            }
            val arrayBuilder = ProtoArray.newBuilder()
            for (element in input) {
                var encoded = encodeValue(element, ParseScope(accumulator, null, true, 3))
                // A null element result is stored as an explicit null value, so the array keeps
                // one entry for each input element.
                if (encoded == null) {
                    val builder = ProtoValue.newBuilder()
                    builder.setNullValue()
                    encoded = builder.build()
                }
                arrayBuilder.addValues(encoded)
            }
            val builder = ProtoValue.newBuilder()
            builder.setArrayValue(arrayBuilder)
            return builder.build()
        }
        if (input == null) {
            return ValueEncoder.NULL_VALUE
        }
        // Java arrays are refused even though lists are accepted, so callers must pass a List.
        if (input.javaClass.isArray) {
            throw scope.createError("Arrays are not supported; use a List instead")
        }
        if (input is DocumentLink) {
            val linkedDatabase = input.firestore.databaseId
            val ownDatabase = target as DatabaseRef
            // The reference must belong to the same database as the target; if not, the message
            // names both project/database pairs.
            if (linkedDatabase != ownDatabase) {
                throw scope.createError(
                    "Document reference is for database " + linkedDatabase.projectId + "/" + linkedDatabase.database +
                            " but should be for database " + ownDatabase.projectId + "/" + ownDatabase.database
                )
            }
            return ValueEncoder.encodeReference(input)
        }
        if (input is PipelineExpression) {
            throw scope.createError("Pipeline expressions are not supported user objects")
        }
        if (input is VectorData) {
            val mapBuilder = ProtoMap.newBuilder()
            // A vector is encoded as a map with the type marker under "__type__" and the
            // components under "value". The components are encoded through the list branch with
            // this same scope.
            mapBuilder.putField(ValueEncoder.VECTOR_TYPE, "__type__")
            val list = ArrayList<Any?>()
            val values: DoubleArray = input.values.clone()
            for (component in values) {
                list.add(component)
            }
            mapBuilder.putField(encodeValue(list, scope), "value")
            val builder = ProtoValue.newBuilder()
            builder.setMapValueBuilder(mapBuilder)
            return builder.build()
        }
        if (input is MinBound) {
            val mapBuilder = ProtoMap.newBuilder()
            val nullBuilder = ProtoValue.newBuilder()
            nullBuilder.setNullValue()
            // Min and max bounds are single-key maps whose only field holds a null value.
            mapBuilder.putField(nullBuilder.build(), "__min__")
            val builder = ProtoValue.newBuilder()
            builder.setMapValueBuilder(mapBuilder)
            return builder.build()
        }
        if (input is MaxBound) {
            val mapBuilder = ProtoMap.newBuilder()
            val nullBuilder = ProtoValue.newBuilder()
            nullBuilder.setNullValue()
            mapBuilder.putField(nullBuilder.build(), "__max__")
            val builder = ProtoValue.newBuilder()
            builder.setMapValueBuilder(mapBuilder)
            return builder.build()
        }
        if (input is ObjectIdData) {
            val mapBuilder = ProtoMap.newBuilder()
            val idBuilder = ProtoValue.newBuilder()
            // The object id is stored as a string under the "__oid__" key.
            idBuilder.setStringValue(input.id)
            mapBuilder.putField(idBuilder.build(), "__oid__")
            val builder = ProtoValue.newBuilder()
            builder.setMapValueBuilder(mapBuilder)
            return builder.build()
        }
        if (input is BsonTimestampData) {
            val fieldsBuilder = ProtoMap.newBuilder()
            val secondsBuilder = ProtoValue.newBuilder()
            secondsBuilder.setIntegerValue(input.seconds)
            fieldsBuilder.putField(secondsBuilder.build(), "seconds")
            val incrementBuilder = ProtoValue.newBuilder()
            incrementBuilder.setIntegerValue(input.increment)
            fieldsBuilder.putField(incrementBuilder.build(), "increment")
            val outerBuilder = ProtoMap.newBuilder()
            val innerValue = ProtoValue.newBuilder()
            innerValue.setMapValueBuilder(fieldsBuilder)
            // Seconds and increment are nested in an inner map under one "__request_timestamp__"
            // key.
            outerBuilder.putField(innerValue.build(), "__request_timestamp__")
            val builder = ProtoValue.newBuilder()
            builder.setMapValueBuilder(outerBuilder)
            return builder.build()
        }
        if (input is BinaryData) {
            val subtype = input.subtype
            // A non-zero subtype is placed as one leading byte before the data. For example,
            // subtype 5 with 3 data bytes gives 4 bytes that start with 5. Subtype 0 takes the
            // plain binary encoding instead.
            if (subtype != 0) {
                val mapBuilder = ProtoMap.newBuilder()
                val bytesBuilder = ProtoValue.newBuilder()
                bytesBuilder.setBytesValue(ByteString.copyFrom(byteArrayOf(subtype.toByte()), 0, 1).concat(input.data))
                mapBuilder.putField(bytesBuilder.build(), "__binary__")
                val builder = ProtoValue.newBuilder()
                builder.setMapValueBuilder(mapBuilder)
                return builder.build()
            }
            return ValueEncoder.encodeBinaryData(input)
        }
        if (input is RegexData) {
            val fieldsBuilder = ProtoMap.newBuilder()
            val patternBuilder = ProtoValue.newBuilder()
            patternBuilder.setStringValue(input.pattern)
            fieldsBuilder.putField(patternBuilder.build(), "pattern")
            val optionsBuilder = ProtoValue.newBuilder()
            optionsBuilder.setStringValue(input.options)
            fieldsBuilder.putField(optionsBuilder.build(), "options")
            val outerBuilder = ProtoMap.newBuilder()
            val innerValue = ProtoValue.newBuilder()
            innerValue.setMapValueBuilder(fieldsBuilder)
            // The pattern and options strings are nested in an inner map under "__regex__".
            outerBuilder.putField(innerValue.build(), "__regex__")
            val builder = ProtoValue.newBuilder()
            builder.setMapValueBuilder(outerBuilder)
            return builder.build()
        }
        if (input is ValueWrapper) {
            return ValueEncoder.encodeWrappedValue(input.value)
        }
        if (input is ValueHolder) {
            return ValueEncoder.encodeHeldValue(input.value)
        }
        // Anything not matched above goes to the primitive encoder, and its
        // IllegalArgumentException is rethrown as a scope error that names the class.
        try {
            return ValueEncoder.encodePrimitive(input)
        } catch (e: IllegalArgumentException) {
            throw scope.createError("Unsupported type: " + input.javaClass.name)
        }
    }

    /**
     * Source 2 is used here. Without a mask, every recorded path and transform is returned. With a
     * mask, each mask field must be a prefix of some recorded path or transform path, and only
     * transforms under a mask field are kept. For example, mask {a} with data {a: {b: 1}, c:
     * serverTimestamp} passes because a covers a.b, and it drops the transform on c.
     */
    fun parseSetData(input: Any, mask: FieldSelection?): ParsedWrite {
        val accumulator = ParseState(2, 1)
        val fieldMask = accumulator.fieldMask
        val fieldTransforms = accumulator.fieldTransforms
        val objectData = parseObject(input, accumulator.rootContext())
        if (mask != null) {
            val fields = mask.fields as Set<DocumentFieldPath>

            // The label lets a match in either inner loop move on to the next mask field; reaching
            // the throw means neither loop found one.
            outer@ for (field in fields) {
                for (covered in fieldMask) {
                    if (field.isPrefixOf(covered)) {
                        continue@outer
                    }
                }
                for (transform in fieldTransforms) {
                    if (field.isPrefixOf(transform.fieldPath)) {
                        continue@outer
                    }
                }
                throw IllegalArgumentException(
                    "Field '" + field.canonicalString() +
                            "' is specified in your field mask but not in your input data."
                )
            }

            val selected = ArrayList<FieldTransformEntry>()
            for (transform in fieldTransforms) {
                val transformPath = transform.fieldPath
                for (field in fields) {
                    if (field.isPrefixOf(transformPath)) {
                        selected.add(transform)
                        break
                    }
                }
            }

            // The caller's own mask is returned, not the recorded one, and the object data is not
            // trimmed to it.
            return ParsedWrite(objectData, mask, Collections.unmodifiableList(selected))
        }
        return ParsedWrite(objectData, FieldSelection(fieldMask), Collections.unmodifiableList(fieldTransforms))
    }

    /**
     * Source 5 allows nested arrays and source 4 does not. The assertions check that a value came
     * back and that no transform was recorded for these sources.
     */
    fun parseUpdateData(input: Any?, allowArrays: Boolean): ProtoValue? {
        val accumulator = ParseState(if (allowArrays) 5 else 4, 1)
        val value = toValue(input, accumulator.rootContext())
        Assertions.hardAssert("Parsed data should not be null.", value != null)
        Assertions.hardAssert(
            "Field transforms should have been disallowed.",
            accumulator.fieldTransforms.isEmpty()
        )
        return value
    }

    fun parseDocument(input: Any): ParsedWrite {
        // Source 1 is used with no mask in the result, while the recorded transforms are kept.
        val accumulator = ParseState(1, 1)
        val objectData = parseObject(input, accumulator.rootContext())
        return ParsedWrite(objectData, null, Collections.unmodifiableList(accumulator.fieldTransforms))
    }

    override fun onMessage(result: Any?) {
        val scope = (target as Reporter).scope
        // The flag is cleared and the pending record is read under the scope lock. Logging happens
        // after the lock is released.
        val record = synchronized(scope) {
            scope.flag = false
            (scope.data as Slot).value as LogRecord?
        }
        if (record != null) {
            (scope.path as EventSink).log(record, 2441)
        }
    }

    /**
     * Keys are dot-separated paths; for example, "a.b" targets field b inside a. {"a.b": 1, "c":
     * delete} gives mask entries a.b and c, with data only at a.b. A sentinel value records only
     * its transform, because its encoded result is null.
     */
    fun parseUpdateMap(data: Map<*, *>): ParsedWrite {
        val accumulator = ParseState(3, 1)
        val scope = accumulator.rootContext()
        val objectData = ObjectData()
        for (entry in data.entries) {
            val fieldPath: DocumentFieldPath = FieldPathInput.fromDotSeparatedPath(entry.key as String).internalPath
            val value = entry.value

            if (value is DeleteMarker) {
                // Add it to the field mask, but don't add anything to the update data.
                scope.addToFieldMask(fieldPath)
                continue
            }
            val encoded = toValue(value, scope.childContext(fieldPath))
            if (encoded != null) {
                scope.addToFieldMask(fieldPath)
                objectData.set(encoded, fieldPath)
            }
        }

        val fieldMask = accumulator.fieldMask
        val selection = FieldSelection(fieldMask)
        val transforms = Collections.unmodifiableList(accumulator.fieldTransforms)
        return ParsedWrite(objectData, selection, transforms)
    }

    /**
     * Hands the renderer a runnable that wraps this object, under a fixed label.
     */
    override fun run() {
        (target as OverlayRenderer).runTask("build overlays", DispatchRunnable(12, this))
    }

    /**
     * Kind 22 ignores the release. Otherwise the same instance, compared by identity, must be
     * returned while the count is above zero. At zero, destruction is scheduled one second later
     * on a single-thread executor that is created the first time it is needed; an `acquire` within
     * that second cancels it and reuses the instance.
     */
    fun release(instance: Any?) {
        when (kind) {
            22 -> {
                return
            }

            else -> {
                val resource = target as SharedResource
                val cache = ResourceCache.holder
                synchronized(cache) {
                    val cached = cache.instances[resource]
                        ?: throw IllegalArgumentException("No cached instance found for $resource")
                    val current = cached.instance
                    Checks.checkArgument("Releasing the wrong instance", instance === current)
                    Checks.checkState("Refcount has already reached zero", cached.refCount > 0)
                    if (--cached.refCount == 0) {
                        Checks.checkState("Destroy task already scheduled", cached.destroyTask == null)
                        if (cache.destroyer == null) {
                            cache.destroyer = Executors.newSingleThreadScheduledExecutor(
                                ThreadFactories.named("grpc-shared-destroyer-%d")
                            )
                        }
                        cached.destroyTask = cache.destroyer.schedule(
                            LoggingRunnable(DeferredAction(cache, cached, resource, instance, 6)),
                            1L, TimeUnit.SECONDS
                        )
                    }
                }
                return
            }
        }
    }

    fun setException(e: Exception) {
        val future = target as ResultFuture
        val failure = FailureValue(e)
        // The compare-and-set from null lets only the first completion store a failure and
        // complete the future; later calls change nothing.
        if (BaseFuture.ATOMIC.casValue(future, null, failure)) {
            BaseFuture.complete(future)
        }
    }

    fun setPaymentRequest(enabled: Boolean) {
        val settings = target as WebSettingsBoundaryInterface
        // Forwards the flag to the WebView settings boundary held as target.
        settings.setPaymentRequestEnabled(enabled)
    }

    fun setInUse(inUse: Boolean) {
        val transport = target as ManagedTransport
        val tracker = transport.usageTracker
        // The usage change is always reported for the transport's owner, and only becoming in use
        // also wakes the transport from idle.
        tracker.setInUse(transport.owner, inUse)
        if (inUse) {
            transport.exitIdle()
        }
    }

    @Throws(ClassNotFoundException::class)
    fun getConsumerClass(): Class<*> {
        // The class is loaded through the target loader each time; `registerLayoutListener` calls
        // this three times.
        return (target as ClassLoader).loadClass("java.util.function.Consumer")
    }

    fun sendRequest(headers: Headers, payload: ByteArray?) {
        TaskTracer.startTask()
        // The path starts as "/" plus the full method name, for example "/pkg.Service/Call".
        var path = "/" + (target as ClientStream).method.fullMethodName
        if (payload != null) {
            (target as ClientStream).useGet = true
            // With a payload, the request switches to GET and carries the payload as base64 after
            // "?"; without one, only the path is sent.
            path = path + "?" + TextEncoding.BASE64.encode(payload)
        }
        // The stream is started while holding the transport state's lock.
        synchronized((target as ClientStream).state.lock) {
            TransportState.startStream((target as ClientStream).state, headers, path)
        }
    }

    /**
     * Kind 12 binds the scribe channel with the JSON codec, kind 13 binds the spellcheck channel,
     * and every other kind binds the mouse cursor channel. Each one registers a dispatching
     * handler that wraps this object.
     */
    constructor(messenger: MessengerHost, kind: Int) : this(kind, null) {
        when (kind) {
            12 -> {
                val handler = DispatchingHandler(11, this)
                MethodChannelLink(11, messenger, "flutter/scribe", JsonCallCodec.INSTANCE).setHandler(handler)
            }

            13 -> {
                val handler = DispatchingHandler(12, this)
                MethodChannelLink(11, messenger, "flutter/spellcheck", StandardCallCodec.INSTANCE).setHandler(handler)
            }

            else -> {
                val handler = DispatchingHandler(9, this)
                MethodChannelLink(11, messenger, "flutter/mousecursor", StandardCallCodec.INSTANCE).setHandler(handler)
            }
        }
    }

    /**
     * Kind 22 keeps a pooled value that `acquire` hands back directly and `release` ignores.
     */
    constructor(value: PooledValue?) : this(22, value) {
        Checks.checkNotNull(value, "object")
    }

    /**
     * Kind 9 keeps a key-event message channel link, using the JSON payload codec, as its target.
     */
    constructor(sender: MessageSender) : this(9, MessageChannelLink(sender, "flutter/keyevent", JsonPayloadCodec.INSTANCE, null, 8))
    /**
     * Kind 6 stores the block that `collectWithContinuation` later runs.
     */
    constructor(block: suspend DataCollector.() -> Unit) : this(6, block)

    /**
     * Kind 16 starts with an empty deque as the prefix stack for `appendRope`; other kinds leave
     * the target null.
     */
    constructor(kind: Int) : this(kind, null) {
        when (kind) {
            16 -> target = ArrayDeque<ByteString>()
            else -> {}
        }
    }

    companion object {
        @JvmField
        @Volatile
        var cachedInstance: ChannelHandler? = null

        @JvmStatic
        fun isDialChar(ch: Int): Boolean {
            // True only for the digits 0 through 9, '#' and '*'; for example, '5' gives true and
            // '+' gives false.
            return '0'.code <= ch && ch <= '9'.code || ch == '#'.code || ch == '*'.code
        }
    }
}
