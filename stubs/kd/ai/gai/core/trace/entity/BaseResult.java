// Stand-in for the host's tool result.
package kd.ai.gai.core.trace.entity;

public class BaseResult {
}
