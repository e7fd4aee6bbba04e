// Stand-in for the platform's data-entity string utilities: the same checks as kd.bos.util.StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {
}
