/*
 * Holds the protobuf file descriptor for a single result-code enum, plus the Java enum that maps
 * each code to that descriptor. A static initializer builds the descriptor from serialized
 * descriptor data when the class loads, and an assigner callback stores it in a static field.
 * ResultCode.getDescriptor reads the first enum type from that field, so every descriptor-based
 * call on ResultCode depends on the initializer having run. Lookups by wire number go through
 * valueOf(int); lookups by value descriptor go through a positional array.
 */
package com.lanveria.android.push.bean;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public final class LanveriaPushResultCodeProto
{
	/**
	 * Written by the assigner callback while the static initializer runs, and read by
	 * getDescriptor.
	 */
	private static Descriptors.FileDescriptor descriptor;

	private LanveriaPushResultCodeProto()
	{
	}

	public static Descriptors.FileDescriptor getDescriptor()
	{
		return descriptor;
	}

	/**
	 * No extensions are declared, so there is nothing to add to the registry.
	 */
	public static void registerAllExtensions(ExtensionRegistry registry)
	{
	}

	static
	{
		String[] descriptorData = new String[1];
		// Serialized descriptor data, passed unchanged to the protobuf runtime together with an
		// empty dependency array.
		descriptorData[0] = "\n\027push_proto_common.proto\022\npush_proto*]\n\nResultCode\022\022\n\016RESULT_SUCCESS\020\000\022\024\n\020RESULT_FORBIDDEN\020\001\022\023\n\017RESULT_UNLOADED\020\002\022\020\n\013RESULT_FAIL\020\220NB=\n\036com.lanveria.android.push.beanB\033LanveriaPushResultCodeProto";
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner()
		{
			@Override
			public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor fileDescriptor)
			{
				LanveriaPushResultCodeProto.descriptor = fileDescriptor;
				// No extension registry is returned, since none is needed here.
				return null;
			}
		};
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
	}

	public static enum ResultCode
			implements ProtocolMessageEnum
	{
		/**
		 * The first argument is the position in the descriptor's value list and the second is the
		 * wire number; they differ only for RESULT_FAIL (position 3, number 10000).
		 */
		RESULT_SUCCESS(0, 0),
		RESULT_FORBIDDEN(1, 1),
		RESULT_UNLOADED(2, 2),
		RESULT_FAIL(3, 10000);

		public static final int RESULT_FAIL_VALUE = 10000;
		public static final int RESULT_FORBIDDEN_VALUE = 1;
		public static final int RESULT_SUCCESS_VALUE = 0;
		public static final int RESULT_UNLOADED_VALUE = 2;
		/**
		 * Number-to-constant map handed to the protobuf runtime; it delegates to valueOf(int), so
		 * unknown numbers map to null.
		 */
		private static final Internal.EnumLiteMap<ResultCode> internalValueMap = new Internal.EnumLiteMap<ResultCode>()
		{
			@Override
			public ResultCode findValueByNumber(int number)
			{
				return ResultCode.valueOf(number);
			}
		};
		/**
		 * Cached copy of values(), indexed by descriptor position in valueOf(EnumValueDescriptor).
		 */
		private static final ResultCode[] VALUES = values();
		private final int index;
		private final int value;

		private ResultCode(int index, int value)
		{
			this.index = index;
			this.value = value;
		}

		public static final Descriptors.EnumDescriptor getDescriptor()
		{
			// Takes the first enum type of the file descriptor, which relies on ResultCode being
			// at position 0 in it.
			return (Descriptors.EnumDescriptor)LanveriaPushResultCodeProto.getDescriptor().getEnumTypes().get(0);
		}

		public static Internal.EnumLiteMap<ResultCode> internalGetValueMap()
		{
			return internalValueMap;
		}

		public static ResultCode valueOf(int number)
		{
			// Unknown numbers return null, so valueOf(7) hits default. Case 10000 has no return of
			// its own and drops out of the switch to return RESULT_FAIL.
			switch (number)
			{
				default:
					return null;
				case 0:
					return RESULT_SUCCESS;
				case 1:
					return RESULT_FORBIDDEN;
				case 2:
					return RESULT_UNLOADED;
				case 10000:
			}
			return RESULT_FAIL;
		}

		public static ResultCode forNumber(int number)
		{
			return valueOf(number);
		}

		public static ResultCode valueOf(Descriptors.EnumValueDescriptor valueDescriptor)
		{
			// Rejects value descriptors from any other enum; otherwise the descriptor's position
			// indexes VALUES, so position 3 yields RESULT_FAIL.
			if (valueDescriptor.getType() != getDescriptor())
				throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
			return VALUES[valueDescriptor.getIndex()];
		}

		@Override
		public final Descriptors.EnumDescriptor getDescriptorForType()
		{
			return getDescriptor();
		}

		@Override
		public final int getNumber()
		{
			return this.value;
		}

		@Override
		public final Descriptors.EnumValueDescriptor getValueDescriptor()
		{
			// Uses the position rather than the wire number, since RESULT_FAIL's number 10000
			// would be out of range for the value list.
			return (Descriptors.EnumValueDescriptor)getDescriptor().getValues().get(this.index);
		}
	}
}
