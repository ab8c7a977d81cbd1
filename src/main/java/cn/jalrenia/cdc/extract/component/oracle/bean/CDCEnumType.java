/*
 * Maps text and numeric operation codes to enum constants: AnalyzerType picks automatic or manual
 * analysis from a setting, and ViewOperation turns either a numeric operation code or its name
 * into a constant that carries both.
 */
package cn.jalrenia.cdc.extract.component.oracle.bean;

import cn.jalrenia.cdc.extract.component.oracle.exception.DataTypeUndefinedException;

public class CDCEnumType {
	/**
	 * 分析方式-自动、手动
	 */
	public static enum AnalyzerType {
		Automatic, Manual;
		/**
		 * Null and any text other than "Manual", compared ignoring case, fall back to Automatic,
		 * so an unset or misspelled value never fails.
		 */
		public static AnalyzerType from(String analyzerType) {
			if (analyzerType == null) {
				return AnalyzerType.Automatic;
			}
			if (analyzerType.equalsIgnoreCase("Manual")) {
				return AnalyzerType.Manual;
			}
			return AnalyzerType.Automatic;
		}
	}
	/**
	 * 描述:Oracle视表中column属性OPERATION对应的枚举值
	 * 
	 */
	public static enum ViewOperation {
		INTERNAL(0, "INTERNAL"), INSERT(1, "INSERT"), 
		DELETE(2, "DELETE"), UPDATE(3, "UPDATE"), 
		DDL(5, "DDL"), START(6, "START"),
		COMMIT(7, "COMMIT"), SELECT_LOB_LOCATOR(9, "SELECT_LOB_LOCATOR"),
		LOB_WRITE(10, "LOB_WRITE"), LOB_TRIM(11, "LOB_TRIM"), SELECT_FOR_UPDATE(25, "SELECT_FOR_UPDATE"),
		LOB_ERASE(28, "LOB_ERASE"), MISSING_SCN(34, "MISSING_SCN"),
		ROLLBACK(36, "ROLLBACK"), UNSUPPORTED(255, "UNSUPPORTED");
		private int code;
		private String type;
		private ViewOperation(int code, String type) {
			this.code = code;
			this.type = type;
		}
		/**
		 * Linear scan over all constants; a code with no constant, such as 4 or 8, throws
		 * DataTypeUndefinedException instead of returning null.
		 */
		public static ViewOperation fromCode(int code) {
			for (ViewOperation voc : values()) {
				if (voc.getCode() == code) {
					return voc;
				}
			}
			throw new DataTypeUndefinedException("无法识别的代码值：" + code);
		}
		/**
		 * Matching ignores case, so "insert" yields INSERT; an unknown name throws
		 * DataTypeUndefinedException.
		 */
		public static ViewOperation fromType(String type) {
			if (type == null) {
				throw new NullPointerException("type为null");
			}
			for (ViewOperation voc : values()) {
				if (voc.getType().equalsIgnoreCase(type)) {
					return voc;
				}
			}
			throw new DataTypeUndefinedException("无法识别的类型：" + type);
		}
		public int getCode() {
			return code;
		}
		public String getType() {
			return type;
		}
		@Override
		public String toString() {
			// For example INSERT prints as "INSERT(1, INSERT)".
			return name() + "(" + code + ", " + type + ")";
		}
	}
}
