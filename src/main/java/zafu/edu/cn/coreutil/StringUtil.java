/*
 * Declares an empty class with no fields or methods.
 */
package zafu.edu.cn.coreutil;

public class StringUtil {
}
