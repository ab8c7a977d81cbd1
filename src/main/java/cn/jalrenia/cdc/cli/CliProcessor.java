package cn.jalrenia.cdc.cli;

import java.util.Collection;

/**.
 * 命令执行器
 *
 */

public interface CliProcessor {
	/**.
	 * 获取参数名.
	 * @return 参数名
	 */
	Collection<String> getOptionNames();
	/**.
	 * 是否含有参数值
	 * @return 是否
	 */
	boolean hasArgs();
	/**.
	 * 获取说明
	 * @return 说明
	 */
	String getDescription();
	/**.
	 * 获取排序
	 * @return 排序
	 */
	int getOrder();
	/**.
	 * 是否继续
	 * @param args 命令参数
	 * @return 是否
	 */
	boolean process(String args);
	/**.
	 * 校验参数
	 * @param optionValue 参数
	 */
	void validOptionValue(String optionValue);
}
