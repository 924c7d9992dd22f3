/*
 * Maps device types to and from display names, drawable resources, icon image paths, numeric
 * device codes and program file extensions. It also records which types count as loggers and which
 * as supported loggers. Each mapping is a separate switch or set, so adding a type means updating
 * every mapping that should know it. A type that a mapping does not list gets that mapping's
 * fallback: an empty string, 0 or unknown.
 */
package com.calrivik.loggerlink;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class DeviceSupport
{
	/**
	 * unknown is what the string and numeric-code lookups return when nothing matches.
	 */
	public enum DeviceType {
		unknown,
		CR200, CR800, CR1000, CR3000, CR10XPB, CR510PB, CR23XPB, NL200, NL240, CR6, CR300,
		CR1000X, NL241, CRVW, GRANITE9, GRANITE6, GRANITE10, CR350 
	}

	static final String STR_Unknown = "Unknown";
	static final String STR_CR200 = "CR200 Series";
	static final String STR_CR800 = "CR800 Series";
	static final String STR_CR1000 = "CR1000";
	static final String STR_CR1000X = "CR1000X Series";
	static final String STR_GRANITE9 = "GRANITE 9";
	static final String STR_GRANITE6 = "GRANITE 6";
	static final String STR_GRANITE10 = "GRANITE 10";
	static final String STR_CR3000 = "CR3000";
	static final String STR_NL200 = "NL200";
	static final String STR_NL240 = "NL240";
	static final String STR_NL241 = "NL241";
	static final String STR_CR6 = "CR6 Series";
	static final String STR_CR300 = "CR300 Series";
	static final String STR_CR350 = "CR350";
	static final String STR_CRVW = "CRVW";
	
	static final String STR_BLUETOOTH = "BLUETOOTH";
	static final String STR_DIRECT		= "DIRECT";
	static final String STR_TCP		= "TCP";
	
	/**
	 * Holds the same twelve types as SupportedLoggersSet, in a fixed order for iteration; the
	 * array and the set have to be kept in step by hand.
	 */
	public static DeviceType []SupportedLoggers = {
		DeviceType.CR200, DeviceType.CR6, 
		DeviceType.CR800, DeviceType.CR1000, DeviceType.CR1000X, DeviceType.CR3000, DeviceType.CR300, DeviceType.CR350, DeviceType.CRVW,
		DeviceType.GRANITE9, DeviceType.GRANITE6, DeviceType.GRANITE10
	};
	
	@SuppressWarnings("serial")
	public static HashSet<DeviceType> SupportedLoggersSet = new HashSet<DeviceType>() {{
		add(DeviceType.CR200); add(DeviceType.CR6); 
		add(DeviceType.CR800); add(DeviceType.CR1000);  add(DeviceType.CR1000X); add(DeviceType.CR3000); 
		add(DeviceType.CR300); add(DeviceType.CR350); add(DeviceType.GRANITE9); add(DeviceType.GRANITE6); 
		add(DeviceType.GRANITE10); add(DeviceType.CRVW);
	}};

	@SuppressWarnings("serial")
	public static HashSet<DeviceType> LoggersSet = new HashSet<DeviceType>() {{
		add(DeviceType.CR200); add(DeviceType.CR6); 
		add(DeviceType.CR800); add(DeviceType.CR1000); add(DeviceType.CR1000X); add(DeviceType.CR3000);
		add(DeviceType.CR300); add(DeviceType.CR350); add(DeviceType.CR10XPB); 
		add(DeviceType.CR510PB); add(DeviceType.CR23XPB); add(DeviceType.CRVW); 
		add(DeviceType.GRANITE9); add(DeviceType.GRANITE6); add(DeviceType.GRANITE10);
	}};
	
	/**
	 * Types without a case give an empty string: unknown and the three PB types. STR_Unknown is
	 * never returned here.
	 */
	public static String deviceTypeToStr(DeviceType t)
	{
		switch(t)
		{
		case CR800:
			return STR_CR800;
		case CR6:
			return STR_CR6;
		case CR200:
			return STR_CR200;
		case CR1000X:
			return STR_CR1000X;
		case CR1000:
			return STR_CR1000;
		case CR3000:
			return STR_CR3000;
		case CR300:
			return STR_CR300;
		case CR350:
			return STR_CR350;
		case GRANITE9:
			return STR_GRANITE9;
		case GRANITE6:
			return STR_GRANITE6;
		case GRANITE10:
			return STR_GRANITE10;
		case NL200:
			return STR_NL200;
		case NL240:
			return STR_NL240;
		case NL241:
			return STR_NL241;
		case CRVW:
			return STR_CRVW;
		default:
			return "";
		}
	}
	
	/**
	 * Matching is exact apart from case, so "cr1000x series" gives CR1000X while a bare "CR1000X"
	 * gives unknown. A null argument throws NullPointerException. No string is defined for the PB
	 * types, so they can never be returned.
	 */
	public static DeviceType deviceTypeFromStr(String t)
	{
		if(t.equalsIgnoreCase(STR_CR800)) return DeviceType.CR800;
		else if(t.equalsIgnoreCase(STR_CR6)) return DeviceType.CR6;
		else if(t.equalsIgnoreCase(STR_CR200)) return DeviceType.CR200;
		else if(t.equalsIgnoreCase(STR_CR1000X)) return DeviceType.CR1000X;
		else if(t.equalsIgnoreCase(STR_CR1000)) return DeviceType.CR1000;
		else if(t.equalsIgnoreCase(STR_CR3000)) return DeviceType.CR3000;
		else if(t.equalsIgnoreCase(STR_CR300)) return DeviceType.CR300;
		else if(t.equalsIgnoreCase(STR_CR350)) return DeviceType.CR350;
		else if(t.equalsIgnoreCase(STR_GRANITE9)) return DeviceType.GRANITE9;
		else if(t.equalsIgnoreCase(STR_GRANITE6)) return DeviceType.GRANITE6;
		else if(t.equalsIgnoreCase(STR_GRANITE10)) return DeviceType.GRANITE10;
		else if(t.equalsIgnoreCase(STR_NL200)) return DeviceType.NL200;
		else if(t.equalsIgnoreCase(STR_NL240)) return DeviceType.NL240;
		else if(t.equalsIgnoreCase(STR_NL241)) return DeviceType.NL241;
		else if(t.equalsIgnoreCase(STR_CRVW)) return DeviceType.CRVW;

		return DeviceType.unknown;
	}
	
	/**
	 * Returns 0 for types without an icon here, which includes NL200, the PB types and unknown. 0
	 * is never a valid resource ID, so it marks the absence of an icon.
	 */
	public static int deviceTypeToDrawableID(DeviceType t)
	{
		switch(t)
		{
		case CR800:
			return R.drawable.ic_cr800;
		case CR6:
			return R.drawable.ic_cr6;
		case CR200:
			return R.drawable.ic_cr200;
		case CR1000X:
			return R.drawable.ic_cr1000x;
		case CR1000:
			return R.drawable.ic_cr1000;
		case CR3000:
			return R.drawable.ic_cr3000;
		case CR300:
			return R.drawable.ic_cr300;
		case CR350:
			return R.drawable.ic_cr350;
		case GRANITE9:
			return R.drawable.ic_granite9;
		case GRANITE6:
			return R.drawable.ic_granite6;
		case GRANITE10:
			return R.drawable.ic_granite10;
		case NL240:
			return R.drawable.ic_nl240;
		case NL241:
			return R.drawable.ic_nl241;
		case CRVW:
			return R.drawable.ic_crvw;
		default:
			return 0;
		}
	}
	
	// Converts a device type to an image file name
	public static String deviceTypeToimageFileName(DeviceType t)
	{
		// The paths are relative, and CR200 uses a cr2xx folder. Types without a case give an
		// empty string.
		switch(t)
		{
		case CR800:
			return "devconfiglib/en/v2/cr800/icon.png";
		case CR6:
			return "devconfiglib/en/v2/cr6/icon.png";
		case CR200:
			return "devconfiglib/en/v2/cr2xx/icon.png";
		case CR1000X:
			return "devconfiglib/en/v2/cr1000X/icon.png";
		case CR1000:
			return "devconfiglib/en/v2/cr1000/icon.png";
		case CR3000:
			return "devconfiglib/en/v2/cr3000/icon.png";
		case CR300:
			return "devconfiglib/en/v2/cr300/icon.png";
		case CR350:
			return "devconfiglib/en/v2/cr350/icon.png";
		case GRANITE9:
			return "devconfiglib/en/v2/granite9/icon.png";
		case GRANITE6:
			return "devconfiglib/en/v2/granite6/icon.png";
		case GRANITE10:
			return "devconfiglib/en/v2/granite10/icon.png";
		case NL200:
			return "devconfiglib/en/v2/nl200/icon.png";
		case NL240:
			return "devconfiglib/en/v2/nl240/icon.png";
		case NL241:
			return "devconfiglib/en/v2/nl241/icon.png";
		case CRVW:
			return "devconfiglib/en/v2/crvw/icon.png";
		default:
			return "";
		}
	}
	
	/**
	 * Both this check and isLogger are set lookups, so a null type returns false instead of
	 * throwing.
	 */
	static public boolean isASupportedLogger(DeviceType t)
	{
		return SupportedLoggersSet.contains(t);
	}

	static public boolean isLogger(DeviceType t)
	{
		return LoggersSet.contains(t);
	}
	
	/**
	 * Codes not listed return unknown. The switch covers fifteen types and gives none of the PB
	 * types a code.
	 */
	static public DeviceType DevConfigTypeToDeviceType(int DevConfigType)
	{
		switch(DevConfigType)
		{
		case 94:	// 0x5E
			return DeviceType.GRANITE10;
		case 92:	// 0x5C
			return DeviceType.GRANITE6;
		case 76:	// 0x4C
			return DeviceType.GRANITE9;
		case 69:	// 0x45
			return DeviceType.CR300;
		case 64:	// 0x40
			return DeviceType.CRVW;
		case 55:	// 0x37
			return DeviceType.CR6;
		case 51:	// 0x33
			return DeviceType.NL240;
		case 80:	// 0x50
			return DeviceType.NL241;
		case 44:	// 0x2C
			return DeviceType.NL200;
		case 18:	// 0x12
			return DeviceType.CR800;
		case 78:	// 0x4E
			return DeviceType.CR1000X;
		case 12:	// 0x0C
			return DeviceType.CR1000;
		case 15:	// 0x0F
			return DeviceType.CR3000;
		case 7:		// 0x07
			return DeviceType.CR200;
		case 96:	// 0x60
			return DeviceType.CR350;
		}
		
		return DeviceType.unknown;
	}
	
	/**
	 * Arrays.asList returns a fixed-size list, so callers cannot add to or remove from the result.
	 * The three GRANITE cases fall through to share one list. Types without a case, including CRVW
	 * and the NL types, get a one-element list holding the empty string rather than an empty list.
	 * A suffix test with that entry matches every file name.
	 */
	static public List<String> getProgramFileExtensions(DeviceType t)
	{
		List<String> extensions;
		switch(t)
		{
		case CR800:
			extensions = Arrays.asList(".cr8", ".dld");
			break;
		case CR6:
			extensions = Arrays.asList(".cr6", ".dld", ".crb");
			break;
		case CR200:
			extensions = Arrays.asList(".bin");
			break;
		case CR1000X:
			extensions = Arrays.asList(".cr1x", ".dld", ".crb");
			break;
		case CR1000:
			extensions = Arrays.asList(".cr1", ".dld");
			break;
		case CR3000:
			extensions = Arrays.asList(".cr3", ".dld");
			break;
		case CR300:
			extensions = Arrays.asList(".cr300", ".dld", ".crb");
			break;
		case CR350:
			extensions = Arrays.asList(".cr350", ".dld", ".crb");
			break;
		case GRANITE9:
		case GRANITE6:
		case GRANITE10:
            extensions = Arrays.asList(".dld", ".crb");
            break;
		default:
			extensions = Arrays.asList("");
		}
		
		return extensions;
	}
}
