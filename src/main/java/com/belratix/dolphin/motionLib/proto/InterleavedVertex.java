/*
 * Holds a message of five optional float fields, read through an immutable InterleavedVertexPB and
 * written through its mutable Builder. Data flows in one direction: values are set on a Builder or
 * read from bytes by its mergeFrom loop, then buildPartial copies them into a new message. Each
 * side keeps a bitField0_ mask that records which fields are present, and writeTo and
 * getSerializedSize look only at that mask. Every static parseFrom method runs newBuilder, then
 * mergeFrom, then buildParsed. A single shared default instance stands for the empty message.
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

/**
 * Holder for the generated vertex message of cached motion frames (protoc 2.4 lite output, like
 * CachedCompositionPB); it cannot be instantiated. Schema (interleaved_vertex.proto):
 *
 * <pre>
 * option java_package = "com.belratix.dolphin.motionLib.proto";
 * option java_outer_classname = "InterleavedVertex";
 * option optimize_for = LITE_RUNTIME;
 *
 * message InterleavedVertexPB {
 *   optional float x = 1;
 *   optional float y = 2;
 *   optional float z = 3;
 *   optional float u = 4;
 *   optional float v = 5;
 * }
 * </pre>
 */
public final class InterleavedVertex {
    private InterleavedVertex() {}
    /**
     * This file defines no extensions, so there is nothing to register.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }
    /**
     * Once built, an instance is never changed by any method shown here. Its field values and
     * presence bits are assigned only by Builder.buildPartial and by the static initializer.
     */
    public static final class InterleavedVertexPB extends
            GeneratedMessageLite
            implements InterleavedVertexPBOrBuilder {
        // Use InterleavedVertexPB.newBuilder() to construct.
        private InterleavedVertexPB(Builder builder) {
            super(builder);
        }
        /**
         * Used only for the default instance; its fields are filled by initFields in the static
         * block.
         */
        private InterleavedVertexPB(boolean noInit) {}
        
        /**
         * This instance is created once in the static block. All its floats are 0F and its
         * presence mask is 0, so every has* method returns false on it.
         */
        private static final InterleavedVertexPB defaultInstance;
        public static InterleavedVertexPB getDefaultInstance() {
            return defaultInstance;
        }
        
        public InterleavedVertexPB getDefaultInstanceForType() {
            return defaultInstance;
        }
        
        /**
         * Each field has its own presence bit: 0x01 is x, 0x02 is y, 0x04 is z, 0x08 is u and 0x10
         * is v. The mask is the only way to tell an unset field from one set to 0F, because both
         * have the value 0F.
         */
        private int bitField0_;
        // optional float x = 1;
        public static final int X_FIELD_NUMBER = 1;
        private float x_;
        public boolean hasX() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * Returns 0F when x is absent, so call hasX first if the difference matters. The same
         * holds for each of the other getters.
         */
        public float getX() {
            return x_;
        }
        
        // optional float y = 2;
        public static final int Y_FIELD_NUMBER = 2;
        private float y_;
        public boolean hasY() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public float getY() {
            return y_;
        }
        
        // optional float z = 3;
        public static final int Z_FIELD_NUMBER = 3;
        private float z_;
        public boolean hasZ() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        public float getZ() {
            return z_;
        }
        
        // optional float u = 4;
        public static final int U_FIELD_NUMBER = 4;
        private float u_;
        public boolean hasU() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        public float getU() {
            return u_;
        }
        
        // optional float v = 5;
        public static final int V_FIELD_NUMBER = 5;
        private float v_;
        public boolean hasV() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }
        public float getV() {
            return v_;
        }
        
        /**
         * Called only from the static block, for the default instance. It leaves bitField0_ at 0,
         * so zero values here do not count as present.
         */
        private void initFields() {
            x_ = 0F;
            y_ = 0F;
            z_ = 0F;
            u_ = 0F;
            v_ = 0F;
        }
        /**
         * -1 is not yet computed. With no required fields a vertex is always initialized.
         */
        private byte memoizedIsInitialized = -1;
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            // The cached answer is reused after the first call. The second branch always stores 1,
            // so this method never returns false.
            if (isInitialized != -1) return isInitialized == 1;
            
            memoizedIsInitialized = 1;
            return true;
        }
        
        public void writeTo(CodedOutputStream output)
                                throws IOException {
            // This call fills memoizedSerializedSize before any bytes are written. The returned
            // value is not used in this method.
            getSerializedSize();
            // Fields are written in field-number order, and only when their presence bit is set.
            // An explicitly set 0F is written; an absent field produces no bytes at all.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeFloat(1, x_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeFloat(2, y_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeFloat(3, z_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeFloat(4, u_);
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeFloat(5, v_);
            }
        }
        
        /**
         * Each set field takes 5 bytes: one tag byte and a 4-byte float.
         */
        private int memoizedSerializedSize = -1;
        /**
         * Computes the size once and caches it, which is valid because the fields never change
         * after buildPartial. Example: with only x and z set, each adds 5 bytes, giving 10; with
         * all five set the size is 25; with none set it is 0.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;
        
            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeFloatSize(1, x_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeFloatSize(2, y_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeFloatSize(3, z_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeFloatSize(4, u_);
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                        .computeFloatSize(5, v_);
            }
            memoizedSerializedSize = size;
            return size;
        }
        
        private static final long serialVersionUID = 0L;
        @Override
        protected Object
                writeReplace() throws java.io.ObjectStreamException {
            // Java serialization is passed to the superclass's replacement object unchanged.
            return super.writeReplace();
        }
        
        /**
         * Every parseFrom overload merges the input into a fresh Builder and then calls
         * buildParsed. Fields missing from the input stay absent, and malformed bytes surface as
         * InvalidProtocolBufferException or IOException.
         */
        public static InterleavedVertexPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }
        public static InterleavedVertexPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }
        public static InterleavedVertexPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }
        public static InterleavedVertexPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }
        public static InterleavedVertexPB parseFrom(InputStream input)
                throws IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }
        public static InterleavedVertexPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }
        /**
         * Reads one length-prefixed message from a stream that may hold several. It returns null
         * instead of throwing when mergeDelimitedFrom reports false, which happens when the stream
         * is already at its end.
         */
        public static InterleavedVertexPB parseDelimitedFrom(InputStream input)
                throws IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input)) {
                return builder.buildParsed();
            } else {
                return null;
            }
        }
        /**
         * Same as the overload above, but the registry is passed into parsing. This message
         * declares no extensions, so the registry cannot change the result.
         */
        public static InterleavedVertexPB parseDelimitedFrom(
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
        public static InterleavedVertexPB parseFrom(CodedInputStream input)
                throws IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }
        public static InterleavedVertexPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }
        
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Copies only the fields present in prototype, so the new builder reports the same has*
         * answers as the prototype.
         */
        public static Builder newBuilder(InterleavedVertexPB prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        /**
         * Gives a Builder seeded from this message; changing it leaves this message untouched.
         */
        public Builder toBuilder() { return newBuilder(this); }
        
        /**
         * Keeps its own values and presence mask, separate from any message. Because of that, one
         * builder can produce several messages through build or buildPartial, and later setter
         * calls do not reach messages already built.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                  InterleavedVertexPB, Builder>
                  implements InterleavedVertexPBOrBuilder {
            // Construct using InterleavedVertex.InterleavedVertexPB.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }
        
            private void maybeForceBuilderInitialization() {
            }
            private static Builder create() {
                return new Builder();
            }
            
            /**
             * Resets each value to 0F and clears its bit, so afterwards every has* method returns
             * false and the builder matches the default instance.
             */
            public Builder clear() {
                super.clear();
                x_ = 0F;
                bitField0_ = (bitField0_ & ~0x00000001);
                y_ = 0F;
                bitField0_ = (bitField0_ & ~0x00000002);
                z_ = 0F;
                bitField0_ = (bitField0_ & ~0x00000004);
                u_ = 0F;
                bitField0_ = (bitField0_ & ~0x00000008);
                v_ = 0F;
                bitField0_ = (bitField0_ & ~0x00000010);
                return this;
            }
            
            public Builder clone() {
                // Takes a snapshot through buildPartial and merges it into a new builder. After
                // that, changes to either builder do not show in the other.
                return create().mergeFrom(buildPartial());
            }
            
            public InterleavedVertexPB getDefaultInstanceForType() {
                return InterleavedVertexPB.getDefaultInstance();
            }
            
            /**
             * The check cannot fail here, since isInitialized on the result always returns true.
             * It therefore returns the same result as buildPartial.
             */
            public InterleavedVertexPB build() {
                InterleavedVertexPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }
            
            /**
             * Used only on the parse path, where an uninitialized result would be reported as
             * InvalidProtocolBufferException instead of an unchecked exception.
             */
            private InterleavedVertexPB buildParsed()
                    throws InvalidProtocolBufferException {
                InterleavedVertexPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(
                            result).asInvalidProtocolBufferException();
                }
                return result;
            }
            
            /**
             * Every field is a scalar, so builder and message use the same presence bits.
             */
            public InterleavedVertexPB buildPartial() {
                InterleavedVertexPB result = new InterleavedVertexPB(this);
                // Values are copied whether or not they are present, while bits are copied only
                // when set. An absent field in the builder already holds 0F, because only clear
                // methods and default initialization leave a bit cleared.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.x_ = x_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.y_ = y_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.z_ = z_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.u_ = u_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.v_ = v_;
                result.bitField0_ = to_bitField0_;
                return result;
            }
            
            /**
             * The identity test skips the merge for the default instance, which has nothing
             * present. Only fields present in other overwrite this builder. Example: a builder
             * holding x=1, y=2 merged with a message that has only y=5 ends with x=1, y=5.
             */
            public Builder mergeFrom(InterleavedVertexPB other) {
                if (other == InterleavedVertexPB.getDefaultInstance()) return this;
                if (other.hasX()) {
                    setX(other.getX());
                }
                if (other.hasY()) {
                    setY(other.getY());
                }
                if (other.hasZ()) {
                    setZ(other.getZ());
                }
                if (other.hasU()) {
                    setU(other.getU());
                }
                if (other.hasV()) {
                    setV(other.getV());
                }
                return this;
            }
            
            public final boolean isInitialized() {
                // No field is required, so a partly filled builder still counts as complete.
                return true;
            }
            
            /**
             * Reads tags until the input is done. If a field number appears twice, the later value
             * overwrites the earlier one and the bit stays set. Example: bytes for x=1 followed by
             * x=3 leave x at 3.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        // A tag of 0 means readTag reached the end of the input, so the merge
                        // stops with whatever has been read so far.
                        case 0:
                            
                            return this;
                        // Any tag not matched below is handed to parseUnknownField, which skips
                        // it. A false return, meaning an end-group tag, stops the merge; the
                        // position of default among the cases does not affect which branch
                        // matches.
                        default: {
                            if (!parseUnknownField(input, extensionRegistry,
                                                   tag)) {
                                
                                return this;
                            }
                            break;
                        }
                        // Each float has wire type 5: tag 13 is field 1 (1 << 3 | 5), then 21,
                        // 29, 37 and 45 for fields 2 to 5.
                        case 13: {
                            // Sets the bit before reading. If readFloat throws, the exception
                            // leaves this method and the builder is not returned.
                            bitField0_ |= 0x00000001;
                            x_ = input.readFloat();
                            break;
                        }
                        case 21: {
                            bitField0_ |= 0x00000002;
                            y_ = input.readFloat();
                            break;
                        }
                        case 29: {
                            bitField0_ |= 0x00000004;
                            z_ = input.readFloat();
                            break;
                        }
                        case 37: {
                            bitField0_ |= 0x00000008;
                            u_ = input.readFloat();
                            break;
                        }
                        case 45: {
                            bitField0_ |= 0x00000010;
                            v_ = input.readFloat();
                            break;
                        }
                    }
                }
            }
            
            /**
             * Uses the same bit layout as the message mask, so buildPartial can copy the bits one
             * for one.
             */
            private int bitField0_;
            
            // optional float x = 1;
            private float x_ ;
            public boolean hasX() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }
            public float getX() {
                return x_;
            }
            /**
             * Sets the bit even for 0F, so a later serialization writes the field instead of
             * leaving it out.
             */
            public Builder setX(float value) {
                bitField0_ |= 0x00000001;
                x_ = value;
                
                return this;
            }
            /**
             * Clears the bit and zeroes the value, keeping the rule that an absent field holds 0F.
             */
            public Builder clearX() {
                bitField0_ = (bitField0_ & ~0x00000001);
                x_ = 0F;
                
                return this;
            }
            
            // optional float y = 2;
            private float y_ ;
            public boolean hasY() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }
            public float getY() {
                return y_;
            }
            public Builder setY(float value) {
                bitField0_ |= 0x00000002;
                y_ = value;
                
                return this;
            }
            public Builder clearY() {
                bitField0_ = (bitField0_ & ~0x00000002);
                y_ = 0F;
                
                return this;
            }
            
            // optional float z = 3;
            private float z_ ;
            public boolean hasZ() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }
            public float getZ() {
                return z_;
            }
            /**
             * Like setX, this marks z as present whatever the value, including 0F.
             */
            public Builder setZ(float value) {
                bitField0_ |= 0x00000004;
                z_ = value;
                
                return this;
            }
            public Builder clearZ() {
                bitField0_ = (bitField0_ & ~0x00000004);
                z_ = 0F;
                
                return this;
            }
            
            // optional float u = 4;
            private float u_ ;
            public boolean hasU() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }
            public float getU() {
                return u_;
            }
            /**
             * Like setX, this marks u as present whatever the value, including 0F.
             */
            public Builder setU(float value) {
                bitField0_ |= 0x00000008;
                u_ = value;
                
                return this;
            }
            public Builder clearU() {
                bitField0_ = (bitField0_ & ~0x00000008);
                u_ = 0F;
                
                return this;
            }
            
            // optional float v = 5;
            private float v_ ;
            public boolean hasV() {
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }
            public float getV() {
                return v_;
            }
            /**
             * Like setX, this marks v as present whatever the value, including 0F.
             */
            public Builder setV(float value) {
                bitField0_ |= 0x00000010;
                v_ = value;
                
                return this;
            }
            /**
             * After this call, hasV returns false and getV returns 0F, both on the builder and on
             * any message built from it afterwards.
             */
            public Builder clearV() {
                bitField0_ = (bitField0_ & ~0x00000010);
                v_ = 0F;
                
                return this;
            }
        }
        
        static {
            // Runs once when the class is initialized, before getDefaultInstance can return
            // anything. The noInit constructor skips the builder path, and initFields then zeroes
            // every field.
            defaultInstance = new InterleavedVertexPB(true);
            defaultInstance.initFields();
        }
    }
    
    /**
     * Both the message and its Builder implement this interface, so code that only reads the
     * fields can accept either one.
     */
    public interface InterleavedVertexPBOrBuilder extends MessageLiteOrBuilder {
        // optional float x = 1;
        boolean hasX();
        float getX();
        
        // optional float y = 2;
        boolean hasY();
        float getY();
        
        // optional float z = 3;
        boolean hasZ();
        float getZ();
        
        // optional float u = 4;
        boolean hasU();
        float getU();
        
        // optional float v = 5;
        boolean hasV();
        float getV();
    }
}
