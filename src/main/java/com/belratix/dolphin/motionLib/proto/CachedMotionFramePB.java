/*
 * Defines two immutable protocol-buffer lite messages, each with a mutable Builder:
 * DiscardSegment, a start and size pair, and CachedMotionFrame, which holds a frame's vertices,
 * its vertex count, its discard segments and per-quad tween flags. Reading goes parseFrom, then
 * newBuilder().mergeFrom, which decodes each tag into builder fields and presence bits, then
 * buildParsed, which calls buildPartial to copy them into a new message and rejects it if a
 * required field is unset. Writing goes through writeTo, which calls getSerializedSize first so
 * sizes are cached before bytes go out. A builder and the messages it builds can share list
 * objects; ownership bits in the builder decide when a list must be copied before an edit, so a
 * built message never sees later builder changes.
 */
package com.belratix.dolphin.motionLib.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holder for the generated messages of one cached motion frame (protoc 2.4 lite output, like
 * CachedCompositionPB); it cannot be instantiated. Schema (cached_motion_frame.proto):
 *
 * <pre>
 * import "interleaved_vertex.proto";
 * option java_package = "com.belratix.dolphin.motionLib.proto";
 * option java_outer_classname = "CachedMotionFramePB";
 * option optimize_for = LITE_RUNTIME;
 *
 * message DiscardSegment {
 *   required int32 start = 1;   // first vertex to zero out
 *   required int32 size = 2;    // number of vertices, 6 per quad
 * }
 *
 * message CachedMotionFrame {
 *   repeated InterleavedVertexPB vertices = 1;   // 6 per quad: triangles 0,1,2 and 0,2,3
 *   required int32 count = 2;                    // vertices used, 6 x quads
 *   repeated DiscardSegment discardPile = 3;
 *   repeated int32 vtTweened = 4;                // one 1/0 per quad: tween toward the next frame
 * }
 * </pre>
 */
public final class CachedMotionFramePB {
    private CachedMotionFramePB() {}
    /**
     * This file defines no extensions, so there is nothing to register.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }
    /**
     * Immutable once built: both ints are copied out of the builder by buildPartial, so later
     * builder edits do not reach an existing segment.
     */
    public static final class DiscardSegment extends
            GeneratedMessageLite
            implements DiscardSegmentOrBuilder {
        // Use DiscardSegment.newBuilder() to construct.
        private DiscardSegment(Builder builder) {
            // Leaves start_, size_ and the presence bits at zero; buildPartial fills them right
            // after this constructor returns.
            super(builder);
        }
        /**
         * Used only by the static block to make the default instance, which then gets its values
         * from initFields.
         */
        private DiscardSegment(boolean noInit) {}
        
        /**
         * Shared, all-unset instance; Builder.mergeFrom compares against it by identity to skip
         * merging it.
         */
        private static final DiscardSegment defaultInstance;
        public static DiscardSegment getDefaultInstance() {
            return defaultInstance;
        }
        
        public DiscardSegment getDefaultInstanceForType() {
            return defaultInstance;
        }
        
        /**
         * Presence bits of the built message: 0x1 for start, 0x2 for size. A field set to 0 still
         * has its bit, so it differs from one never set.
         */
        private int bitField0_;
        // required int32 start = 1;
        public static final int START_FIELD_NUMBER = 1;
        private int start_;
        public boolean hasStart() {
            // True only when start was set in the builder or read from input, whatever its value.
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        public int getStart() {
            // Gives 0 when start was never set, so callers that care must ask hasStart first.
            return start_;
        }
        
        // required int32 size = 2;
        public static final int SIZE_FIELD_NUMBER = 2;
        private int size_;
        public boolean hasSize() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public int getSize() {
            return size_;
        }
        
        private void initFields() {
            // Runs only for the default instance; other instances take their values from
            // buildPartial instead.
            start_ = 0;
            size_ = 0;
        }
        /**
         * Cache of the check below: -1 not yet computed, 0 false, 1 true. Caching holds because a
         * built message never changes.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * A segment is initialized only with both start and size set.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;
            
            if (!hasStart()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasSize()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }
        
        public void writeTo(CodedOutputStream output)
                                throws IOException {
            // Called for its side effect of filling memoizedSerializedSize, so an enclosing
            // message that length-prefixes this one reuses the cached size.
            getSerializedSize();
            // Only present fields are written, in field-number order; an unset start is left out
            // of the bytes, not written as 0.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                // Tag byte 8 then the varint value: start 6 takes 2 bytes, while a negative int32
                // is sign-extended to a 10-byte varint.
                output.writeInt32(1, start_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeInt32(2, size_);
            }
        }
        
        /**
         * -1 means not yet computed; a built message never changes, so the first result can be
         * kept.
         */
        private int memoizedSerializedSize = -1;
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;
        
            // Worked example: start 6 and size 12 each cost one tag byte and one value byte, so
            // the total is 2 + 2 = 4.
            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeInt32Size(1, start_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeInt32Size(2, size_);
            }
            memoizedSerializedSize = size;
            return size;
        }
        
        private static final long serialVersionUID = 0L;
        @Override
        protected Object
                writeReplace() throws java.io.ObjectStreamException {
            // Java serialization of this message goes through the object returned by the
            // superclass.
            return super.writeReplace();
        }
        
        /**
         * Every parse entry point below goes through newBuilder().mergeFrom(...).buildParsed(), so
         * a segment missing start or size fails with InvalidProtocolBufferException, not
         * UninitializedMessageException.
         */
        public static DiscardSegment parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }
        public static DiscardSegment parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }
        public static DiscardSegment parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }
        public static DiscardSegment parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }
        public static DiscardSegment parseFrom(InputStream input)
                throws IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }
        public static DiscardSegment parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }
        /**
         * Reads a varint length prefix, then that many bytes; returns null when the stream is
         * already at its end, so a caller can loop until null.
         */
        public static DiscardSegment parseDelimitedFrom(InputStream input)
                throws IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input)) {
                return builder.buildParsed();
            } else {
                return null;
            }
        }
        /**
         * Same as the one-argument form, with the extension registry passed on to
         * mergeDelimitedFrom.
         */
        public static DiscardSegment parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
                return builder.buildParsed();
            } else {
                return null;
            }
        }
        public static DiscardSegment parseFrom(CodedInputStream input)
                throws IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }
        public static DiscardSegment parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }
        
        /**
         * Each call gives a fresh, empty Builder with no fields set.
         */
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Starts a builder holding the prototype's present fields; unset fields in the prototype
         * stay unset.
         */
        public static Builder newBuilder(DiscardSegment prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }
        
        /**
         * Mutable counterpart holding its own copy of the fields and presence bits, with the same
         * bit layout as the message.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                  DiscardSegment, Builder>
                  implements DiscardSegmentOrBuilder {
            // Construct using CachedMotionFramePB.DiscardSegment.newBuilder()
            private Builder() {
                // Empty hook: DiscardSegment has no nested message fields that would need builders
                // set up.
                maybeForceBuilderInitialization();
            }
        
            private void maybeForceBuilderInitialization() {
            }
            private static Builder create() {
                return new Builder();
            }
            
            /**
             * Resets both values to 0 and clears both presence bits, so the builder no longer
             * passes isInitialized.
             */
            public Builder clear() {
                super.clear();
                start_ = 0;
                bitField0_ = (bitField0_ & ~0x00000001);
                size_ = 0;
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }
            
            public Builder clone() {
                // Copies through a partial build, so a clone of an incomplete builder is allowed
                // and stays incomplete.
                return create().mergeFrom(buildPartial());
            }
            
            public DiscardSegment getDefaultInstanceForType() {
                return DiscardSegment.getDefaultInstance();
            }
            
            /**
             * Throws the unchecked UninitializedMessageException when start or size is unset; the
             * builder itself is left unchanged.
             */
            public DiscardSegment build() {
                DiscardSegment result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }
            
            /**
             * Used only by the parse entry points; the same check, turned into the checked
             * InvalidProtocolBufferException that parse callers expect.
             */
            private DiscardSegment buildParsed()
                    throws InvalidProtocolBufferException {
                DiscardSegment result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(
                            result).asInvalidProtocolBufferException();
                }
                return result;
            }
            
            /**
             * Does not check required fields, so the result may lack start or size;
             * CachedMotionFrame's stream parser relies on this to collect segments first and check
             * them later.
             */
            public DiscardSegment buildPartial() {
                DiscardSegment result = new DiscardSegment(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                // Values are copied whether or not their bit is set; the copied bits alone tell
                // readers which values are real.
                result.start_ = start_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.size_ = size_;
                result.bitField0_ = to_bitField0_;
                return result;
            }
            
            public Builder mergeFrom(DiscardSegment other) {
                // Only fields set in other overwrite this builder's. Example: a builder with start
                // 3 and size 6 merged with a segment that sets only size 12 ends with start 3 and
                // size 12.
                if (other == DiscardSegment.getDefaultInstance()) return this;
                if (other.hasStart()) {
                    setStart(other.getStart());
                }
                if (other.hasSize()) {
                    setSize(other.getSize());
                }
                return this;
            }
            
            /**
             * Unlike the message's check, this one is not cached, since a builder can still
             * change.
             */
            public final boolean isInitialized() {
                if (!hasStart()) {
                    
                    return false;
                }
                if (!hasSize()) {
                    
                    return false;
                }
                return true;
            }
            
            /**
             * Reads tags until the end of input; a tag is field number times 8 plus wire type, so
             * 8 is field 1 and 16 is field 2, both as varints. When a field appears twice, the
             * later value wins.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                while (true) {
                    // readTag gives 0 at the end of the stream or of an enclosing length limit,
                    // which ends this message.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            
                            return this;
                        default: {
                            // An unknown field is skipped; false comes back on an end-group tag,
                            // which also ends this message.
                            if (!parseUnknownField(input, extensionRegistry,
                                                   tag)) {
                                
                                return this;
                            }
                            break;
                        }
                        case 8: {
                            // The presence bit is set before reading, so a start of 0 in the input
                            // still counts as present.
                            bitField0_ |= 0x00000001;
                            start_ = input.readInt32();
                            break;
                        }
                        case 16: {
                            bitField0_ |= 0x00000002;
                            size_ = input.readInt32();
                            break;
                        }
                    }
                }
            }
            
            /**
             * Builder presence bits with the same layout as the message: 0x1 for start, 0x2 for
             * size.
             */
            private int bitField0_;
            
            // required int32 start = 1;
            private int start_ ;
            public boolean hasStart() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }
            public int getStart() {
                return start_;
            }
            public Builder setStart(int value) {
                // Marks start present even when value is 0, which is enough to satisfy the
                // required check.
                bitField0_ |= 0x00000001;
                start_ = value;
                
                return this;
            }
            public Builder clearStart() {
                // Clearing makes the builder fail isInitialized until start is set again.
                bitField0_ = (bitField0_ & ~0x00000001);
                start_ = 0;
                
                return this;
            }
            
            // required int32 size = 2;
            private int size_ ;
            public boolean hasSize() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }
            public int getSize() {
                return size_;
            }
            public Builder setSize(int value) {
                bitField0_ |= 0x00000002;
                size_ = value;
                
                return this;
            }
            public Builder clearSize() {
                bitField0_ = (bitField0_ & ~0x00000002);
                size_ = 0;
                
                return this;
            }
        }
        
        static {
            // The default segment has no presence bits, so its own isInitialized is false.
            defaultInstance = new DiscardSegment(true);
            defaultInstance.initFields();
        }
    }
    
    /**
     * Read access shared by the message and its Builder, so code can inspect either one the same
     * way.
     */
    public interface DiscardSegmentOrBuilder extends MessageLiteOrBuilder {
        // required int32 start = 1;
        boolean hasStart();
        int getStart();
        
        // required int32 size = 2;
        boolean hasSize();
        int getSize();
    }
    
    /**
     * Immutable once built; its lists are either the shared empty list or read-only lists, which
     * buildPartial may share with the builder that made them.
     */
    public static final class CachedMotionFrame extends
            GeneratedMessageLite
            implements CachedMotionFrameOrBuilder {
        // Use CachedMotionFrame.newBuilder() to construct.
        private CachedMotionFrame(Builder builder) {
            super(builder);
        }
        /**
         * Used only by the static block to make the default instance, whose lists are then set to
         * empty by initFields.
         */
        private CachedMotionFrame(boolean noInit) {}
        
        private static final CachedMotionFrame defaultInstance;
        public static CachedMotionFrame getDefaultInstance() {
            return defaultInstance;
        }
        
        public CachedMotionFrame getDefaultInstanceForType() {
            return defaultInstance;
        }
        
        /**
         * Only count needs a presence bit (0x1); for the repeated fields, an empty list means
         * absent.
         */
        private int bitField0_;
        // repeated InterleavedVertexPB vertices = 1;
        public static final int VERTICES_FIELD_NUMBER = 1;
        /**
         * Either the shared empty list or a read-only wrapper installed by buildPartial or adopted
         * by mergeFrom, so it cannot be changed through this message.
         */
        private List<InterleavedVertex.InterleavedVertexPB> vertices_;
        /**
         * Returns the stored list itself, not a copy; it is read-only, so writes through it throw.
         */
        public List<InterleavedVertex.InterleavedVertexPB> getVerticesList() {
            return vertices_;
        }
        public List<? extends InterleavedVertex.InterleavedVertexPBOrBuilder>
                getVerticesOrBuilderList() {
            return vertices_;
        }
        public int getVerticesCount() {
            return vertices_.size();
        }
        /**
         * List.get throws IndexOutOfBoundsException for an index outside 0 to getVerticesCount() -
         * 1.
         */
        public InterleavedVertex.InterleavedVertexPB getVertices(int index) {
            return vertices_.get(index);
        }
        public InterleavedVertex.InterleavedVertexPBOrBuilder getVerticesOrBuilder(
                int index) {
            return vertices_.get(index);
        }
        
        // required int32 count = 2;
        public static final int COUNT_FIELD_NUMBER = 2;
        /**
         * Per the schema, used vertices are 6 per quad, so 2 quads give count 12; nothing here
         * checks it against the list length.
         */
        private int count_;
        public boolean hasCount() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * Gives 0 when count was never set; only hasCount tells that apart from a real 0.
         */
        public int getCount() {
            return count_;
        }
        
        // repeated DiscardSegment discardPile = 3;
        public static final int DISCARDPILE_FIELD_NUMBER = 3;
        private List<DiscardSegment> discardPile_;
        public List<DiscardSegment> getDiscardPileList() {
            return discardPile_;
        }
        public List<? extends DiscardSegmentOrBuilder>
                getDiscardPileOrBuilderList() {
            return discardPile_;
        }
        public int getDiscardPileCount() {
            return discardPile_.size();
        }
        public DiscardSegment getDiscardPile(int index) {
            return discardPile_.get(index);
        }
        public DiscardSegmentOrBuilder getDiscardPileOrBuilder(
                int index) {
            return discardPile_.get(index);
        }
        
        // repeated int32 vtTweened = 4;
        public static final int VTTWEENED_FIELD_NUMBER = 4;
        /**
         * Held as boxed Integers, and getVtTweened unboxes each entry on read.
         */
        private List<Integer> vtTweened_;
        public List<Integer>
                getVtTweenedList() {
            return vtTweened_;
        }
        public int getVtTweenedCount() {
            return vtTweened_.size();
        }
        public int getVtTweened(int index) {
            return vtTweened_.get(index);
        }
        
        private void initFields() {
            // Runs only for the default instance, giving it empty lists and an unset count.
            vertices_ = java.util.Collections.emptyList();
            count_ = 0;
            discardPile_ = java.util.Collections.emptyList();
            vtTweened_ = java.util.Collections.emptyList();;
        }
        /**
         * Cache of the check below: -1 not yet computed, 0 false, 1 true. Holds only because a
         * built message never changes.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * count must be set, and every discard segment needs its start and size. Vertices have no
         * required fields, so they are not checked.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;
            
            if (!hasCount()) {
                memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < getDiscardPileCount(); i++) {
                if (!getDiscardPile(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }
        
        public void writeTo(CodedOutputStream output)
                                throws IOException {
            // Fills this message's size cache; writeMessage below length-prefixes each vertex and
            // segment, using their own cached sizes.
            getSerializedSize();
            // Fields go out in field-number order: all vertices, then count if set, then the
            // discard segments, then the tween flags.
            for (int i = 0; i < vertices_.size(); i++) {
                output.writeMessage(1, vertices_.get(i));
            }
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                // Written only when the presence bit is set, so an unset count leaves no bytes at
                // all.
                output.writeInt32(2, count_);
            }
            for (int i = 0; i < discardPile_.size(); i++) {
                output.writeMessage(3, discardPile_.get(i));
            }
            // vtTweened is not packed: each entry is written with its own tag.
            for (int i = 0; i < vtTweened_.size(); i++) {
                output.writeInt32(4, vtTweened_.get(i));
            }
        }
        
        private int memoizedSerializedSize = -1;
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;
        
            size = 0;
            // Each vertex costs its tag byte, its length varint and its body.
            for (int i = 0; i < vertices_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(1, vertices_.get(i));
            }
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeInt32Size(2, count_);
            }
            for (int i = 0; i < discardPile_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(3, discardPile_.get(i));
            }
            {
                // Worked example: flags 1, 0, 1 take one value byte each, so dataSize is 3, and
                // with 3 tag bytes the field costs 6 bytes.
                int dataSize = 0;
                for (int i = 0; i < vtTweened_.size(); i++) {
                    dataSize += CodedOutputStream
                            .computeInt32SizeNoTag(vtTweened_.get(i));
                }
                size += dataSize;
                // One tag byte per entry, since field 4 fits a one-byte tag.
                size += 1 * getVtTweenedList().size();
            }
            // A built message never changes, so the size computed the first time is kept for later
            // calls.
            memoizedSerializedSize = size;
            return size;
        }
        
        private static final long serialVersionUID = 0L;
        @Override
        protected Object
                writeReplace() throws java.io.ObjectStreamException {
            return super.writeReplace();
        }
        
        /**
         * As with DiscardSegment, every parse entry point below runs mergeFrom and then
         * buildParsed, so an unset count or an incomplete discard segment fails with
         * InvalidProtocolBufferException.
         */
        public static CachedMotionFrame parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }
        public static CachedMotionFrame parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }
        public static CachedMotionFrame parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }
        public static CachedMotionFrame parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }
        public static CachedMotionFrame parseFrom(InputStream input)
                throws IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }
        public static CachedMotionFrame parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }
        /**
         * Returns null when the stream ends before any length prefix; otherwise reads exactly the
         * prefixed number of bytes.
         */
        public static CachedMotionFrame parseDelimitedFrom(InputStream input)
                throws IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input)) {
                return builder.buildParsed();
            } else {
                return null;
            }
        }
        public static CachedMotionFrame parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
                return builder.buildParsed();
            } else {
                return null;
            }
        }
        public static CachedMotionFrame parseFrom(CodedInputStream input)
                throws IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }
        public static CachedMotionFrame parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }
        
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Starts from the prototype's contents; its non-empty lists are adopted as they are,
         * without copying, until the builder first edits them.
         */
        public static Builder newBuilder(CachedMotionFrame prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }
        
        /**
         * Mutable counterpart whose list fields may be shared with messages it has built; each
         * edit copies a list first unless the builder owns it.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                  CachedMotionFrame, Builder>
                  implements CachedMotionFrameOrBuilder {
            // Construct using CachedMotionFramePB.CachedMotionFrame.newBuilder()
            private Builder() {
                // Empty hook: vertices and segments are held as built messages, not nested
                // builders.
                maybeForceBuilderInitialization();
            }
        
            private void maybeForceBuilderInitialization() {
            }
            private static Builder create() {
                return new Builder();
            }
            
            /**
             * Builder bits: 0x1, 0x4 and 0x8 mark ownership of the vertices, discardPile and
             * vtTweened lists; 0x2 is count's presence.
             */
            public Builder clear() {
                // Lists go back to the shared empty list and ownership is dropped, so lists
                // already given to built messages are left as they are.
                super.clear();
                vertices_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                count_ = 0;
                bitField0_ = (bitField0_ & ~0x00000002);
                discardPile_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
                vtTweened_ = java.util.Collections.emptyList();;
                bitField0_ = (bitField0_ & ~0x00000008);
                return this;
            }
            
            public Builder clone() {
                // buildPartial gives up ownership of the lists, so this builder and its clone
                // share read-only lists until either one edits and copies its own.
                return create().mergeFrom(buildPartial());
            }
            
            public CachedMotionFrame getDefaultInstanceForType() {
                return CachedMotionFrame.getDefaultInstance();
            }
            
            /**
             * Throws the unchecked UninitializedMessageException when count is unset or any
             * discard segment lacks start or size.
             */
            public CachedMotionFrame build() {
                CachedMotionFrame result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }
            
            /**
             * Used only by the parse entry points; same check, turned into the checked
             * InvalidProtocolBufferException.
             */
            private CachedMotionFrame buildParsed()
                    throws InvalidProtocolBufferException {
                CachedMotionFrame result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(
                            result).asInvalidProtocolBufferException();
                }
                return result;
            }
            
            /**
             * Lists are wrapped read-only and shared with the message; the next edit here copies
             * them first. count's builder bit 0x2 becomes message bit 0x1.
             */
            public CachedMotionFrame buildPartial() {
                CachedMotionFrame result = new CachedMotionFrame(this);
                // Taken before any bits change below, though only count's bit is read from it.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                // When the builder owns the list, it is wrapped and ownership dropped, so the next
                // builder edit copies it and the message's list stays fixed.
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    vertices_ = java.util.Collections.unmodifiableList(vertices_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                // An unowned list is already the empty list or a read-only list adopted from a
                // message, so it is shared as it is.
                result.vertices_ = vertices_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.count_ = count_;
                if (((bitField0_ & 0x00000004) == 0x00000004)) {
                    discardPile_ = java.util.Collections.unmodifiableList(discardPile_);
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.discardPile_ = discardPile_;
                if (((bitField0_ & 0x00000008) == 0x00000008)) {
                    vtTweened_ = java.util.Collections.unmodifiableList(vtTweened_);
                    bitField0_ = (bitField0_ & ~0x00000008);
                }
                result.vtTweened_ = vtTweened_;
                // The message keeps only count's presence bit; the list ownership bits stay with
                // the builder.
                result.bitField0_ = to_bitField0_;
                return result;
            }
            
            /**
             * count is taken when set; the lists are appended to the ones already here.
             */
            public Builder mergeFrom(CachedMotionFrame other) {
                if (other == CachedMotionFrame.getDefaultInstance()) return this;
                // When this builder's list is empty, other's read-only list is adopted with no
                // copy and ownership is cleared; otherwise the list is made owned and other's
                // entries are appended.
                if (!other.vertices_.isEmpty()) {
                    if (vertices_.isEmpty()) {
                        vertices_ = other.vertices_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureVerticesIsMutable();
                        vertices_.addAll(other.vertices_);
                    }
                    
                }
                // count is replaced, not added: merging two frames of 6 vertices with count 6 each
                // gives 12 vertices but count 6.
                if (other.hasCount()) {
                    setCount(other.getCount());
                }
                if (!other.discardPile_.isEmpty()) {
                    if (discardPile_.isEmpty()) {
                        discardPile_ = other.discardPile_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                    } else {
                        ensureDiscardPileIsMutable();
                        discardPile_.addAll(other.discardPile_);
                    }
                    
                }
                if (!other.vtTweened_.isEmpty()) {
                    if (vtTweened_.isEmpty()) {
                        vtTweened_ = other.vtTweened_;
                        bitField0_ = (bitField0_ & ~0x00000008);
                    } else {
                        ensureVtTweenedIsMutable();
                        vtTweened_.addAll(other.vtTweened_);
                    }
                    
                }
                return this;
            }
            
            /**
             * Not cached, since a builder can still change; it checks the same rules as the
             * message.
             */
            public final boolean isInitialized() {
                if (!hasCount()) {
                    
                    return false;
                }
                for (int i = 0; i < getDiscardPileCount(); i++) {
                    if (!getDiscardPile(i).isInitialized()) {
                        
                        return false;
                    }
                }
                return true;
            }
            
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                while (true) {
                    // As with DiscardSegment, 0 means the end of input or of an enclosing limit;
                    // repeated fields are appended in input order, and a repeated count keeps the
                    // last value.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            
                            return this;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry,
                                                   tag)) {
                                
                                return this;
                            }
                            break;
                        }
                        // Tag 10 is field 1 with wire type 2, a length-prefixed vertex.
                        case 10: {
                            // A fresh sub-builder per vertex; readMessage reads the length prefix
                            // and limits parsing to that many bytes.
                            InterleavedVertex.InterleavedVertexPB.Builder subBuilder = InterleavedVertex.InterleavedVertexPB.newBuilder();
                            input.readMessage(subBuilder, extensionRegistry);
                            // buildPartial keeps the vertex without a required-field check.
                            addVertices(subBuilder.buildPartial());
                            break;
                        }
                        case 16: {
                            bitField0_ |= 0x00000002;
                            // The presence bit is set before reading, so a count of 0 from the
                            // input still passes the required check.
                            count_ = input.readInt32();
                            break;
                        }
                        case 26: {
                            DiscardSegment.Builder subBuilder = DiscardSegment.newBuilder();
                            input.readMessage(subBuilder, extensionRegistry);
                            // The segment is kept even without start or size; the frame's
                            // isInitialized, run by buildParsed, rejects it after the whole
                            // message is read.
                            addDiscardPile(subBuilder.buildPartial());
                            break;
                        }
                        // Tag 32 is one unpacked vtTweened entry; tag 34 is the packed form
                        // (field 4, wire type 2), which is accepted as well.
                        case 32: {
                            // Copies the list first if this builder does not own it, so a list
                            // shared with a built message is never changed.
                            ensureVtTweenedIsMutable();
                            vtTweened_.add(input.readInt32());
                            break;
                        }
                        case 34: {
                            // Packed form: a byte count, then back-to-back varints. Example: bytes
                            // 34, 3, 1, 0, 1 give three entries 1, 0 and 1.
                            int length = input.readRawVarint32();
                            // The limit makes getBytesUntilLimit reach 0 at the end of the packed
                            // bytes; popLimit then restores the outer limit.
                            int limit = input.pushLimit(length);
                            while (input.getBytesUntilLimit() > 0) {
                                addVtTweened(input.readInt32());
                            }
                            input.popLimit(limit);
                            break;
                        }
                    }
                }
            }
            
            /**
             * Bit 0x1 owns vertices, 0x2 marks count present, 0x4 owns discardPile and 0x8 owns
             * vtTweened, as in clear.
             */
            private int bitField0_;
            
            // repeated InterleavedVertexPB vertices = 1;
            private List<InterleavedVertex.InterleavedVertexPB> vertices_ =
                java.util.Collections.emptyList();
            /**
             * Copy-on-write: a list that is not owned, whether empty or shared with a message, is
             * copied into a new ArrayList before any change.
             */
            private void ensureVerticesIsMutable() {
                if (!((bitField0_ & 0x00000001) == 0x00000001)) {
                    vertices_ = new ArrayList<InterleavedVertex.InterleavedVertexPB>(vertices_);
                    bitField0_ |= 0x00000001;
                 }
            }
            
            /**
             * A read-only view over the list held now; a later copy-on-write swaps the builder's
             * list, and this view keeps the old one.
             */
            public List<InterleavedVertex.InterleavedVertexPB> getVerticesList() {
                return java.util.Collections.unmodifiableList(vertices_);
            }
            public int getVerticesCount() {
                return vertices_.size();
            }
            public InterleavedVertex.InterleavedVertexPB getVertices(int index) {
                return vertices_.get(index);
            }
            /**
             * Rejects null before taking ownership, so a failed call leaves the list unchanged;
             * List.set throws for an index outside the list.
             */
            public Builder setVertices(
                    int index, InterleavedVertex.InterleavedVertexPB value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureVerticesIsMutable();
                vertices_.set(index, value);
                
                return this;
            }
            public Builder setVertices(
                    int index, InterleavedVertex.InterleavedVertexPB.Builder builderForValue) {
                ensureVerticesIsMutable();
                vertices_.set(index, builderForValue.build());
                
                return this;
            }
            /**
             * The null check comes first, so a null never enters the list and no copy is made.
             */
            public Builder addVertices(InterleavedVertex.InterleavedVertexPB value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureVerticesIsMutable();
                vertices_.add(value);
                
                return this;
            }
            /**
             * Inserts before index, moving later vertices up; an index past the end throws.
             */
            public Builder addVertices(
                    int index, InterleavedVertex.InterleavedVertexPB value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureVerticesIsMutable();
                vertices_.add(index, value);
                
                return this;
            }
            public Builder addVertices(
                    InterleavedVertex.InterleavedVertexPB.Builder builderForValue) {
                ensureVerticesIsMutable();
                vertices_.add(builderForValue.build());
                
                return this;
            }
            public Builder addVertices(
                    int index, InterleavedVertex.InterleavedVertexPB.Builder builderForValue) {
                ensureVerticesIsMutable();
                vertices_.add(index, builderForValue.build());
                
                return this;
            }
            public Builder addAllVertices(
                    Iterable<? extends InterleavedVertex.InterleavedVertexPB> values) {
                // Takes ownership, copying a shared list if needed, before any value is appended.
                ensureVerticesIsMutable();
                GeneratedMessageLite.Builder.addAll(values, vertices_);
                
                return this;
            }
            public Builder clearVertices() {
                // Drops to the shared empty list instead of clearing in place, since the old list
                // may belong to a built message.
                vertices_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                
                return this;
            }
            public Builder removeVertices(int index) {
                // The copy comes first, so removing from a shared list never changes a built
                // message.
                ensureVerticesIsMutable();
                vertices_.remove(index);
                
                return this;
            }
            
            // required int32 count = 2;
            private int count_ ;
            public boolean hasCount() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }
            public int getCount() {
                return count_;
            }
            public Builder setCount(int value) {
                // Marks count present even for 0; isInitialized checks only presence, so a count
                // of 0 passes.
                bitField0_ |= 0x00000002;
                count_ = value;
                
                return this;
            }
            public Builder clearCount() {
                // Clearing makes the builder fail isInitialized until count is set again.
                bitField0_ = (bitField0_ & ~0x00000002);
                count_ = 0;
                
                return this;
            }
            
            // repeated DiscardSegment discardPile = 3;
            private List<DiscardSegment> discardPile_ =
                java.util.Collections.emptyList();
            /**
             * Same copy-on-write as the vertices list, tracked by bit 0x4.
             */
            private void ensureDiscardPileIsMutable() {
                if (!((bitField0_ & 0x00000004) == 0x00000004)) {
                    discardPile_ = new ArrayList<DiscardSegment>(discardPile_);
                    bitField0_ |= 0x00000004;
                 }
            }
            
            public List<DiscardSegment> getDiscardPileList() {
                return java.util.Collections.unmodifiableList(discardPile_);
            }
            public int getDiscardPileCount() {
                return discardPile_.size();
            }
            public DiscardSegment getDiscardPile(int index) {
                return discardPile_.get(index);
            }
            /**
             * Rejects null before taking ownership; the segment need not be complete, since only
             * the frame's required check looks inside it.
             */
            public Builder setDiscardPile(
                    int index, DiscardSegment value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDiscardPileIsMutable();
                discardPile_.set(index, value);
                
                return this;
            }
            public Builder setDiscardPile(
                    int index, DiscardSegment.Builder builderForValue) {
                ensureDiscardPileIsMutable();
                discardPile_.set(index, builderForValue.build());
                
                return this;
            }
            /**
             * Accepts a segment missing start or size; build and buildParsed later refuse the
             * whole frame because of it.
             */
            public Builder addDiscardPile(DiscardSegment value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDiscardPileIsMutable();
                discardPile_.add(value);
                
                return this;
            }
            public Builder addDiscardPile(
                    int index, DiscardSegment value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDiscardPileIsMutable();
                discardPile_.add(index, value);
                
                return this;
            }
            /**
             * build throws unless both start and size are set.
             */
            public Builder addDiscardPile(
                    DiscardSegment.Builder builderForValue) {
                ensureDiscardPileIsMutable();
                discardPile_.add(builderForValue.build());
                
                return this;
            }
            /**
             * Inserts before index, moving later segments up; the nested build throws if start or
             * size is missing.
             */
            public Builder addDiscardPile(
                    int index, DiscardSegment.Builder builderForValue) {
                ensureDiscardPileIsMutable();
                discardPile_.add(index, builderForValue.build());
                
                return this;
            }
            public Builder addAllDiscardPile(
                    Iterable<? extends DiscardSegment> values) {
                // Takes ownership, copying a shared list if needed, before the segments are
                // appended.
                ensureDiscardPileIsMutable();
                GeneratedMessageLite.Builder.addAll(values, discardPile_);
                
                return this;
            }
            public Builder clearDiscardPile() {
                // Drops to the shared empty list, leaving any list already given to a built
                // message unchanged.
                discardPile_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
                
                return this;
            }
            public Builder removeDiscardPile(int index) {
                ensureDiscardPileIsMutable();
                discardPile_.remove(index);
                
                return this;
            }
            
            // repeated int32 vtTweened = 4;
            private List<Integer> vtTweened_ = java.util.Collections.emptyList();;
            /**
             * Same copy-on-write as the other lists, tracked by bit 0x8.
             */
            private void ensureVtTweenedIsMutable() {
                if (!((bitField0_ & 0x00000008) == 0x00000008)) {
                    vtTweened_ = new ArrayList<Integer>(vtTweened_);
                    bitField0_ |= 0x00000008;
                 }
            }
            public List<Integer>
                    getVtTweenedList() {
                return java.util.Collections.unmodifiableList(vtTweened_);
            }
            public int getVtTweenedCount() {
                return vtTweened_.size();
            }
            public int getVtTweened(int index) {
                return vtTweened_.get(index);
            }
            /**
             * The int is boxed on the way in, so no null check is needed; List.set throws for an
             * index outside the list.
             */
            public Builder setVtTweened(
                    int index, int value) {
                ensureVtTweenedIsMutable();
                vtTweened_.set(index, value);
                
                return this;
            }
            /**
             * Any int is accepted; nothing here limits entries to 1 and 0 or ties their number to
             * the quad count.
             */
            public Builder addVtTweened(int value) {
                ensureVtTweenedIsMutable();
                vtTweened_.add(value);
                
                return this;
            }
            public Builder addAllVtTweened(
                    Iterable<? extends Integer> values) {
                ensureVtTweenedIsMutable();
                // Takes ownership, copying a shared list if needed, before the values are
                // appended.
                GeneratedMessageLite.Builder.addAll(values, vtTweened_);
                
                return this;
            }
            public Builder clearVtTweened() {
                // Drops to the shared empty list instead of clearing, leaving lists given to built
                // messages unchanged.
                vtTweened_ = java.util.Collections.emptyList();;
                bitField0_ = (bitField0_ & ~0x00000008);
                
                return this;
            }
        }
        
        static {
            // The default frame has empty lists and no count, so its own isInitialized is false.
            defaultInstance = new CachedMotionFrame(true);
            defaultInstance.initFields();
        }
    }
    
    /**
     * Read access shared by the message and its Builder, so code can inspect either one the same
     * way.
     */
    public interface CachedMotionFrameOrBuilder extends MessageLiteOrBuilder {
        // repeated InterleavedVertexPB vertices = 1;
        List<InterleavedVertex.InterleavedVertexPB> getVerticesList();
        InterleavedVertex.InterleavedVertexPB getVertices(int index);
        int getVerticesCount();
        
        // required int32 count = 2;
        boolean hasCount();
        int getCount();
        
        // repeated DiscardSegment discardPile = 3;
        List<DiscardSegment> getDiscardPileList();
        DiscardSegment getDiscardPile(int index);
        int getDiscardPileCount();
        
        // repeated int32 vtTweened = 4;
        List<Integer> getVtTweenedList();
        int getVtTweenedCount();
        int getVtTweened(int index);
    }
}
