/*
 * Defines a protocol buffer lite message for a cached composition: two required int32 counts, a
 * repeated list of cached motion frame messages and an optional float frame rate that defaults to
 * 24. Instances are made through the nested Builder, by setters or by the static parseFrom
 * methods, which all feed bytes into Builder.mergeFrom(CodedInputStream) and finish with
 * buildParsed. Built messages expose no setters and report field presence through their own bit
 * field, which buildPartial derives from the builder's differently laid out one. Output goes
 * through getSerializedSize and writeTo, which cache sizes once computed.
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
 * Holder class for the message and its read interface; the private constructor below keeps it from
 * being instantiated.
 */
public final class CachedCompositionPB {
    private CachedCompositionPB() {}
    /**
     * The body is empty, so no extensions are added to the given registry.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }
    /**
     * The built message; its values are copied from a Builder by buildPartial, and the class
     * offers only readers, parsing and serialization.
     */
    public static final class CachedComposition extends
            GeneratedMessageLite
            implements CachedCompositionOrBuilder {
        // Use CachedComposition.newBuilder() to construct.
        private CachedComposition(Builder builder) {
            super(builder);
        }
        /**
         * Used by the static initializer to create the default instance; its fields are filled
         * afterwards by initFields.
         */
        private CachedComposition(boolean noInit) {}
        
        /**
         * Shared empty message; all has methods return false on it because its bit field stays
         * zero.
         */
        private static final CachedComposition defaultInstance;
        public static CachedComposition getDefaultInstance() {
            return defaultInstance;
        }
        
        public CachedComposition getDefaultInstanceForType() {
            return defaultInstance;
        }
        
        /**
         * Presence bits for the message: 0x1 numFrames, 0x2 numLayers, 0x4 frameRate. The repeated
         * list has no presence bit here, unlike in the Builder.
         */
        private int bitField0_;
        // required int32 numFrames = 1;
        public static final int NUMFRAMES_FIELD_NUMBER = 1;
        private int numFrames_;
        public boolean hasNumFrames() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * Returns 0 when the field was never set; check hasNumFrames to tell an unset field from
         * an explicit zero.
         */
        public int getNumFrames() {
            return numFrames_;
        }
        
        // required int32 numLayers = 2;
        public static final int NUMLAYERS_FIELD_NUMBER = 2;
        private int numLayers_;
        public boolean hasNumLayers() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public int getNumLayers() {
            return numLayers_;
        }
        
        // repeated CachedMotionFrame cachedFrames = 3;
        public static final int CACHEDFRAMES_FIELD_NUMBER = 3;
        /**
         * Holds the list handed over by buildPartial, which is either the empty list, an
         * unmodifiable wrapper, or a list shared with the message it was merged from.
         */
        private List<CachedMotionFramePB.CachedMotionFrame> cachedFrames_;
        public List<CachedMotionFramePB.CachedMotionFrame> getCachedFramesList() {
            return cachedFrames_;
        }
        public List<? extends CachedMotionFramePB.CachedMotionFrameOrBuilder>
                getCachedFramesOrBuilderList() {
            return cachedFrames_;
        }
        public int getCachedFramesCount() {
            return cachedFrames_.size();
        }
        public CachedMotionFramePB.CachedMotionFrame getCachedFrames(int index) {
            return cachedFrames_.get(index);
        }
        public CachedMotionFramePB.CachedMotionFrameOrBuilder getCachedFramesOrBuilder(
                int index) {
            return cachedFrames_.get(index);
        }
        
        // optional float frameRate = 4 [default = 24.0];
        public static final int FRAMERATE_FIELD_NUMBER = 4;
        private float frameRate_;
        public boolean hasFrameRate() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        /**
         * Returns 24 when the field is unset, because the builder's frameRate_ starts at 24 and
         * buildPartial copies it regardless of presence.
         */
        public float getFrameRate() {
            return frameRate_;
        }
        
        /**
         * Applied only to the default instance; messages made by buildPartial take every field
         * from the builder instead.
         */
        private void initFields() {
            numFrames_ = 0;
            numLayers_ = 0;
            cachedFrames_ = java.util.Collections.emptyList();;
            frameRate_ = 24F;
        }
        /**
         * Tri-state cache: -1 means not yet checked, 0 means missing a required field, 1 means
         * complete.
         */
        private byte memoizedIsInitialized = -1;
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;
            
            if (!hasNumFrames()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasNumLayers()) {
                memoizedIsInitialized = 0;
                return false;
            }
            // Each nested frame must also be complete; the check recurses into
            // CachedMotionFrame.isInitialized.
            for (int i = 0; i < getCachedFramesCount(); i++) {
                if (!getCachedFrames(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }
        
        public void writeTo(CodedOutputStream output)
                                throws IOException {
            // Called for its side effect: it computes and caches this message's size and, through
            // computeMessageSize, each nested frame's size, which writeMessage then uses for
            // length prefixes.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeInt32(1, numFrames_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeInt32(2, numLayers_);
            }
            // Frames are written in list order, each as field 3 with a length prefix; an empty
            // list writes nothing.
            for (int i = 0; i < cachedFrames_.size(); i++) {
                output.writeMessage(3, cachedFrames_.get(i));
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeFloat(4, frameRate_);
            }
        }
        
        /**
         * Cached size, -1 until first computed; the cache holds because a built message's fields
         * never change.
         */
        private int memoizedSerializedSize = -1;
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;
        
            // Example: numFrames 30 and numLayers 2 each take a 1-byte tag plus a 1-byte varint (2
            // bytes each), and a set frameRate takes 1 tag byte plus 4 float bytes, for 9 bytes
            // before any frames.
            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeInt32Size(1, numFrames_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeInt32Size(2, numLayers_);
            }
            for (int i = 0; i < cachedFrames_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(3, cachedFrames_.get(i));
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeFloatSize(4, frameRate_);
            }
            memoizedSerializedSize = size;
            return size;
        }
        
        private static final long serialVersionUID = 0L;
        /**
         * Delegates to GeneratedMessageLite so Java serialization of this message goes through the
         * superclass's replacement object.
         */
        @Override
        protected Object
                writeReplace() throws java.io.ObjectStreamException {
            return super.writeReplace();
        }
        
        /**
         * Every parseFrom overload builds a fresh Builder, merges the input and calls buildParsed,
         * so missing required fields surface as InvalidProtocolBufferException rather than as a
         * partial message.
         */
        public static CachedComposition parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }
        public static CachedComposition parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }
        public static CachedComposition parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }
        public static CachedComposition parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }
        public static CachedComposition parseFrom(InputStream input)
                throws IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }
        public static CachedComposition parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }
        /**
         * Reads one length-prefixed message; returns null when mergeDelimitedFrom reports that the
         * stream ended before a message began.
         */
        public static CachedComposition parseDelimitedFrom(InputStream input)
                throws IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input)) {
                return builder.buildParsed();
            } else {
                return null;
            }
        }
        public static CachedComposition parseDelimitedFrom(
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
        public static CachedComposition parseFrom(CodedInputStream input)
                throws IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }
        public static CachedComposition parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }
        
        /**
         * Each call returns a new, independent Builder starting from the default values.
         */
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Copies the prototype's set fields into a fresh Builder; the frames list may be shared
         * with the prototype until the builder first mutates it.
         */
        public static Builder newBuilder(CachedComposition prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }
        
        /**
         * Mutable builder. Its bit layout differs from the message: 0x1 numFrames, 0x2 numLayers,
         * 0x4 marks that cachedFrames_ is a private mutable ArrayList, 0x8 frameRate.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                  CachedComposition, Builder>
                  implements CachedCompositionOrBuilder {
            // Construct using CachedCompositionPB.CachedComposition.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }
        
            /**
             * Empty hook called from the constructor; it does nothing here.
             */
            private void maybeForceBuilderInitialization() {
            }
            private static Builder create() {
                return new Builder();
            }
            
            /**
             * Resets every field to its default and clears all four bits, so the next list
             * mutation allocates a fresh ArrayList.
             */
            public Builder clear() {
                super.clear();
                numFrames_ = 0;
                bitField0_ = (bitField0_ & ~0x00000001);
                numLayers_ = 0;
                bitField0_ = (bitField0_ & ~0x00000002);
                cachedFrames_ = java.util.Collections.emptyList();;
                // This bit is the list's ownership flag, not a presence flag; frameRate's presence
                // is cleared two lines down with 0x8.
                bitField0_ = (bitField0_ & ~0x00000004);
                frameRate_ = 24F;
                bitField0_ = (bitField0_ & ~0x00000008);
                return this;
            }
            
            /**
             * Snapshots this builder with buildPartial and merges that snapshot into a new
             * builder; the two then share a frozen list until either one mutates it and copies.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }
            
            public CachedComposition getDefaultInstanceForType() {
                return CachedComposition.getDefaultInstance();
            }
            
            /**
             * Throws an unchecked uninitialized-message exception when numFrames, numLayers or any
             * nested frame's required fields are missing.
             */
            public CachedComposition build() {
                CachedComposition result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }
            
            /**
             * Same check as build, but converts the failure into the checked
             * InvalidProtocolBufferException that the parse methods declare.
             */
            private CachedComposition buildParsed()
                    throws InvalidProtocolBufferException {
                CachedComposition result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(
                            result).asInvalidProtocolBufferException();
                }
                return result;
            }
            
            /**
             * Copies fields into a new message without checking required fields, translating
             * presence bits into the message layout.
             */
            public CachedComposition buildPartial() {
                CachedComposition result = new CachedComposition(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.numFrames_ = numFrames_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.numLayers_ = numLayers_;
                // If the builder owns a mutable list, it is wrapped unmodifiable and ownership is
                // dropped, so the message and builder can share it; a later builder mutation
                // copies it first through ensureCachedFramesIsMutable.
                if (((bitField0_ & 0x00000004) == 0x00000004)) {
                    cachedFrames_ = java.util.Collections.unmodifiableList(cachedFrames_);
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.cachedFrames_ = cachedFrames_;
                // Builder bit 0x8 becomes message bit 0x4; e.g. a builder bit field of 0xB
                // (numFrames, numLayers, frameRate) yields a message bit field of 0x7.
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.frameRate_ = frameRate_;
                result.bitField0_ = to_bitField0_;
                return result;
            }
            
            /**
             * Scalar fields are overwritten only when set in other; frames from other are appended
             * after this builder's frames.
             */
            public Builder mergeFrom(CachedComposition other) {
                // Shortcut: merging the default instance changes nothing, since none of its fields
                // are set and its list is empty.
                if (other == CachedComposition.getDefaultInstance()) return this;
                if (other.hasNumFrames()) {
                    setNumFrames(other.getNumFrames());
                }
                if (other.hasNumLayers()) {
                    setNumLayers(other.getNumLayers());
                }
                if (!other.cachedFrames_.isEmpty()) {
                    // With no frames of its own, the builder adopts other's list by reference and
                    // clears ownership, so the shared list is copied before any change.
                    if (cachedFrames_.isEmpty()) {
                        cachedFrames_ = other.cachedFrames_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                    } else {
                        ensureCachedFramesIsMutable();
                        cachedFrames_.addAll(other.cachedFrames_);
                    }
                    
                }
                if (other.hasFrameRate()) {
                    setFrameRate(other.getFrameRate());
                }
                return this;
            }
            
            /**
             * Not memoized like the message's version, because builder fields can change between
             * calls.
             */
            public final boolean isInitialized() {
                if (!hasNumFrames()) {
                    
                    return false;
                }
                if (!hasNumLayers()) {
                    
                    return false;
                }
                for (int i = 0; i < getCachedFramesCount(); i++) {
                    if (!getCachedFrames(i).isInitialized()) {
                        
                        return false;
                    }
                }
                return true;
            }
            
            /**
             * Reads tags until end of input; each tag is (field number shifted left 3) OR wire
             * type, and repeated tags for scalar fields overwrite earlier values.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        // Tag 0 means the input is exhausted.
                        case 0:
                            
                            return this;
                        default: {
                            // Unrecognized fields are handed to parseUnknownField; when it reports
                            // false, parsing of this message stops.
                            if (!parseUnknownField(input, extensionRegistry,
                                                   tag)) {
                                
                                return this;
                            }
                            break;
                        }
                        // Tag 8 = field 1 with wire type 0 (varint), i.e. numFrames.
                        case 8: {
                            bitField0_ |= 0x00000001;
                            numFrames_ = input.readInt32();
                            break;
                        }
                        // Tag 16 = field 2 with wire type 0 (varint), i.e. numLayers.
                        case 16: {
                            bitField0_ |= 0x00000002;
                            numLayers_ = input.readInt32();
                            break;
                        }
                        // Tag 26 = field 3 with wire type 2 (length-delimited), i.e. one embedded
                        // frame; each occurrence appends one element.
                        case 26: {
                            CachedMotionFramePB.CachedMotionFrame.Builder subBuilder = CachedMotionFramePB.CachedMotionFrame.newBuilder();
                            input.readMessage(subBuilder, extensionRegistry);
                            // buildPartial skips the nested required-field check here; the outer
                            // buildParsed checks nested frames afterwards through isInitialized.
                            addCachedFrames(subBuilder.buildPartial());
                            break;
                        }
                        // Tag 37 = field 4 with wire type 5 (fixed 32-bit), i.e. frameRate.
                        case 37: {
                            bitField0_ |= 0x00000008;
                            frameRate_ = input.readFloat();
                            break;
                        }
                    }
                }
            }
            
            /**
             * Builder presence and ownership bits; see the layout described on the Builder class.
             */
            private int bitField0_;
            
            // required int32 numFrames = 1;
            private int numFrames_ ;
            public boolean hasNumFrames() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }
            public int getNumFrames() {
                return numFrames_;
            }
            /**
             * Marks numFrames present; setting 0 still counts as present, unlike leaving it unset.
             */
            public Builder setNumFrames(int value) {
                bitField0_ |= 0x00000001;
                numFrames_ = value;
                
                return this;
            }
            /**
             * Clears presence and resets to 0, so build fails until numFrames is set again.
             */
            public Builder clearNumFrames() {
                bitField0_ = (bitField0_ & ~0x00000001);
                numFrames_ = 0;
                
                return this;
            }
            
            // required int32 numLayers = 2;
            private int numLayers_ ;
            public boolean hasNumLayers() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }
            public int getNumLayers() {
                return numLayers_;
            }
            public Builder setNumLayers(int value) {
                bitField0_ |= 0x00000002;
                numLayers_ = value;
                
                return this;
            }
            public Builder clearNumLayers() {
                bitField0_ = (bitField0_ & ~0x00000002);
                numLayers_ = 0;
                
                return this;
            }
            
            // repeated CachedMotionFrame cachedFrames = 3;
            private List<CachedMotionFramePB.CachedMotionFrame> cachedFrames_ = java.util.Collections.emptyList();;
            /**
             * Copy-on-write: when the list is the shared empty list, an unmodifiable wrapper or
             * another message's list, it is replaced by a private ArrayList copy before the first
             * change.
             */
            private void ensureCachedFramesIsMutable() {
                if (!((bitField0_ & 0x00000004) == 0x00000004)) {
                    cachedFrames_ = new ArrayList<CachedMotionFramePB.CachedMotionFrame>(cachedFrames_);
                    bitField0_ |= 0x00000004;
                }
            }
            
            /**
             * Returns a read-only view, so callers must go through the builder methods, which keep
             * the ownership bit correct.
             */
            public List<CachedMotionFramePB.CachedMotionFrame> getCachedFramesList() {
                return java.util.Collections.unmodifiableList(cachedFrames_);
            }
            public int getCachedFramesCount() {
                return cachedFrames_.size();
            }
            public CachedMotionFramePB.CachedMotionFrame getCachedFrames(int index) {
                return cachedFrames_.get(index);
            }
            /**
             * Rejects null elements; an index outside the list throws IndexOutOfBoundsException
             * from List.set.
             */
            public Builder setCachedFrames(
                    int index, CachedMotionFramePB.CachedMotionFrame value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCachedFramesIsMutable();
                cachedFrames_.set(index, value);
                
                return this;
            }
            /**
             * builderForValue.build() throws if the nested frame is missing required fields, so
             * incomplete frames cannot be stored this way.
             */
            public Builder setCachedFrames(
                    int index, CachedMotionFramePB.CachedMotionFrame.Builder builderForValue) {
                ensureCachedFramesIsMutable();
                cachedFrames_.set(index, builderForValue.build());
                
                return this;
            }
            /**
             * Rejects null; appends at the end, keeping wire order equal to insertion order.
             */
            public Builder addCachedFrames(CachedMotionFramePB.CachedMotionFrame value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCachedFramesIsMutable();
                cachedFrames_.add(value);
                
                return this;
            }
            /**
             * Inserts at index, shifting later frames; index may equal the size to append.
             */
            public Builder addCachedFrames(
                    int index, CachedMotionFramePB.CachedMotionFrame value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCachedFramesIsMutable();
                cachedFrames_.add(index, value);
                
                return this;
            }
            public Builder addCachedFrames(
                    CachedMotionFramePB.CachedMotionFrame.Builder builderForValue) {
                ensureCachedFramesIsMutable();
                cachedFrames_.add(builderForValue.build());
                
                return this;
            }
            public Builder addCachedFrames(
                    int index, CachedMotionFramePB.CachedMotionFrame.Builder builderForValue) {
                ensureCachedFramesIsMutable();
                cachedFrames_.add(index, builderForValue.build());
                
                return this;
            }
            /**
             * Takes ownership of a mutable copy first, then appends every element of values in
             * iteration order.
             */
            public Builder addAllCachedFrames(
                    Iterable<? extends CachedMotionFramePB.CachedMotionFrame> values) {
                ensureCachedFramesIsMutable();
                GeneratedMessageLite.Builder.addAll(values, cachedFrames_);
                
                return this;
            }
            /**
             * Drops the list and ownership rather than clearing in place, so a list shared with a
             * built message is left unchanged.
             */
            public Builder clearCachedFrames() {
                cachedFrames_ = java.util.Collections.emptyList();;
                bitField0_ = (bitField0_ & ~0x00000004);
                
                return this;
            }
            /**
             * Makes the list private first so removal never changes a built message's list.
             */
            public Builder removeCachedFrames(int index) {
                ensureCachedFramesIsMutable();
                cachedFrames_.remove(index);
                
                return this;
            }
            
            // optional float frameRate = 4 [default = 24.0];
            private float frameRate_ = 24F;
            public boolean hasFrameRate() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }
            public float getFrameRate() {
                return frameRate_;
            }
            /**
             * Uses bit 0x8 in the builder; buildPartial maps it to the message's 0x4.
             */
            public Builder setFrameRate(float value) {
                bitField0_ |= 0x00000008;
                frameRate_ = value;
                
                return this;
            }
            /**
             * Restores the default 24 and clears presence, so writeTo omits field 4 afterwards.
             */
            public Builder clearFrameRate() {
                bitField0_ = (bitField0_ & ~0x00000008);
                frameRate_ = 24F;
                
                return this;
            }
        }
        
        static {
            // Builds the default instance once, when the class is loaded, before any
            // getDefaultInstance call can return it.
            defaultInstance = new CachedComposition(true);
            defaultInstance.initFields();
        }
    }
    
    /**
     * Read-only view shared by the message and its Builder, so code can inspect either without
     * knowing which it holds.
     */
    public interface CachedCompositionOrBuilder extends MessageLiteOrBuilder {
        // required int32 numFrames = 1;
        boolean hasNumFrames();
        int getNumFrames();
        
        // required int32 numLayers = 2;
        boolean hasNumLayers();
        int getNumLayers();
        
        // repeated CachedMotionFrame cachedFrames = 3;
        List<CachedMotionFramePB.CachedMotionFrame> getCachedFramesList();
        CachedMotionFramePB.CachedMotionFrame getCachedFrames(int index);
        int getCachedFramesCount();
        
        // optional float frameRate = 4 [default = 24.0];
        boolean hasFrameRate();
        float getFrameRate();
    }
}
