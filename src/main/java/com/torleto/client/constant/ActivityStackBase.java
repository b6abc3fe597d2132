package com.torleto.client.constant;

import com.torleto.platform.libs.OrderedMap;

import java.util.List;

/**
 * 活动堆栈.
 * 
 */
public abstract class ActivityStackBase {
	/**
	 * 堆栈.
	 */
	protected static OrderedMap<Integer, Object> activityStack;

	/**
	 * Assigned by ActivityStack.init; getInstance casts it and returns null before then.
	 */
	protected static Object current;

	protected ActivityStackBase() {
	}

	/**
	 * 获得当前实例.
	 * 
	 * @return
	 */
	public static ActivityStackBase getInstance() {
		return (ActivityStackBase) current;
	}

	/**
	 * 获得堆栈顶部.
	 * 
	 * @return
	 */
	public Object getTop() {
		if (null == activityStack) {
            return null;
        } else {
            return activityStack.getLastValue();
        }
	}

	/**
	 * 压入新Activity.
	 * 
	 * @param object
	 */
	public void push(final Object object) {
		if (null == activityStack) {
            activityStack = new OrderedMap<Integer, Object>();
        }
		if (null == object) {
            return;
        }
		// Keyed by hashCode, so the same object maps to one entry.
		activityStack.putReplaced(object.hashCode(), object);
	}
	
	public abstract void notifyImChanged();

	public Boolean contains(final Object object) {
		if (null != object) {
			if (null != activityStack.removeKey(object.hashCode())) {
				return true;
			}
		}
		return false;
	}

	public abstract <T> List<Object> findAllOf(final Class<T> class1);

	public abstract void finishAll(boolean force);

	/**
	 * Empties this base stack. The screens that ActivityStack keeps stay open and tracked, so after
	 * a login (also the re-login of an expired session) the screen the user was on still shows.
	 */
	public void clearStack() {
		if (null != activityStack) {
			activityStack.clear();
		}
	}

	public abstract Object peekPrevious();

	public abstract void finishTop();
}
