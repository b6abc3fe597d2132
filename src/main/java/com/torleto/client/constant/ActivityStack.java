/*
 * Tracks open screens in a static ordered map keyed by each object's hashCode, treating the last
 * value in the map as the top. init installs one shared instance as current, reached through
 * ActivityStackBase.getInstance. This map is separate from the base class's activityStack, so
 * clearStack there does not touch it. Push, lookup and bulk finishing lock the map, and finishAll
 * swaps in a fresh map before finishing the old entries. It also starts IM session initialization
 * on the main thread when the IM is not yet initialized and a host activity exists.
 */
package com.torleto.client.constant;

import android.app.Activity;
import android.os.Looper;

import com.torleto.client.platform.im.NimSessionManager;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.uiBase.activity.EntityActivity;
import com.torleto.platform.libs.OrderedMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 活动堆栈.
 * 
 */
public class ActivityStack extends ActivityStackBase {
	/**
	 * 堆栈.
	 */
	private static OrderedMap<Integer, Object> activityMap;

	/**
	 * 初始化.
	 */
	public static void init() {
		// Only the first call creates the instance; later calls keep the existing current.
		if (null == current) {
            current = new ActivityStack();
        }
	}

	/**
	 * 获得堆栈顶部.
	 * 
	 * @return
	 */
	@Override
	public Object getTop() {
		// Returns null until the first push has created the map.
		if (null == activityMap) {
            return null;
        } else {
            return activityMap.getLastValue();
        }
	}

	/**
	 * 压入新Activity.
	 * 
	 * @param object
	 */
	@Override
	public void push(final Object object) {
		// The map is created even when object is null, so the methods that lock on it have a map
		// to lock once any push has happened.
		if (null == activityMap) {
            activityMap = new OrderedMap<Integer, Object>();
        }
		if (null == object) {
            return;
        }
		// Keyed by hashCode, so pushing the same object again keeps a single entry.
		// Guarded as findAllOf and finishAll guard it: the IM's thread looks screens up meanwhile.
		synchronized (activityMap) {
			activityMap.putReplaced(object.hashCode(), object);
		}
	}

	@Override
	public void notifyImChanged() {
		// Does nothing once the IM session manager reports it is initialized.
		if (!NimSessionManager.getInstance().isInitialized()) {
			Activity top = null;
			// The global main tab is preferred as host; otherwise the top of this stack is used if
			// it is an Activity.
			if (null != AppController.mainTab) {
				top = AppController.mainTab;
			} else {
				Object o = getTop();
				if (o != null && o instanceof Activity) {
					top = (Activity) o;
				}
			}
			
			// With no host activity nothing is initialized on this call.
			if (top != null) {
				// Runs initialize directly when already on the main looper's thread, otherwise
				// posts it through the host's runOnUiThread, so in both cases it runs on the UI
				// thread.
				if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
					NimSessionManager.getInstance().initialize();
				} else {
					top.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							NimSessionManager.getInstance().initialize();
						}
					});
				}
			}
		}
	}

	@Override
	public Boolean contains(final Object object) {
		if (null != object) {
			synchronized (activityMap) {
				// Works through removeKey: the entry under object's hashCode is taken off the map
				// and true is returned only if one was there, so a second call for the same object
				// returns false.
				if (null != activityMap.removeKey(object.hashCode())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public <T> List<Object> findAllOf(final Class<T> class1) {
		// Returns null, not an empty list, when nothing was ever pushed.
		if (null == activityMap) {
            return null;
        }
		final List<Object> result = new ArrayList<Object>();
		synchronized (activityMap) {
			for (final Map.Entry<Integer, Object> entry : activityMap.entrySet()) {
				// EntityActivity entries are checked first and matched on the exact class of their
				// controller; plain BaseActivity entries are matched on their own exact class.
				// equals is used, so subclasses of class1 do not match, and other entry types are
				// skipped.
				if (entry.getValue() instanceof EntityActivity) {
					final Object controller = ((EntityActivity) entry.getValue()).getController();
					if (null != controller) {
						if (controller.getClass().equals(class1)) {
							result.add(controller);
						}
					}
				} else if (entry.getValue() instanceof BaseActivity) {
					if (entry.getValue().getClass().equals(class1)) {
						result.add(entry.getValue());
					}
				}
			}
		}
		return result;
	}

	@Override
	public void finishAll(boolean force) {
		 OrderedMap<Integer, Object> map = null;
	        // If nothing was ever pushed the map is null, the synchronized block throws, and the
	        // outer catch makes the whole call a no-op.
	        try {
	            // Under the lock a non-empty map is detached and replaced by an empty one, so
	            // finishing happens outside the lock and new pushes land in the fresh map.
	            synchronized (activityMap) {
	                if (activityMap.size() > 0) {
	                    map = activityMap;
	                    activityMap = new OrderedMap<Integer, Object>();
	                }
	            }
	            if (null != map) {
	                final Iterator<Map.Entry<Integer, Object>> iter = map.entrySet().iterator();
	                while (iter.hasNext()) {
	                    // A failure on one entry is swallowed so the remaining entries are still
	                    // processed.
	                    try {
	                        final Map.Entry<Integer, Object> element = iter.next();
	                        if (element.getValue() instanceof BaseActivity) {
	                            final BaseActivity activity = (BaseActivity) element.getValue();
	                            // A BaseActivity is finished when force is true or when it is not
	                            // marked ready; one that is skipped is also dropped from tracking,
	                            // since it is not copied to the new map.
	                            if (force || !activity.ready) {
	                                activity.finish();
	                            }
	                        } else if (element.getValue() instanceof Activity) {
	                            final Activity activity = (Activity) element.getValue();
	                            activity.finish();
	                        } else {
	                            // Entries that are not activities are copied into the new map and
	                            // stay tracked.
	                            activityMap.putReplaced(element.getKey(), element.getValue());
	                        }
	                    } catch (final Exception ex2) {
	                        /* ignored. */
	                    }
	                }
	                map.clear();
	            }
	        } catch (final Exception ex) {
	            /* ignored */
	        }
	    }

	@Override
	public Object peekPrevious() {
		if (null == activityMap) {
            return null;
        }
		// With two or more entries the second to last is returned, e.g. size 3 gives index 1;
		// otherwise the main tab is the fallback, which may itself be null.
		if (activityMap.size() > 1) {
            return activityMap.getValueAt(activityMap.size() - 2);
        }
        if (null != AppController.mainTab) {
            return AppController.mainTab;
        }
		return null;
	}

	@Override
	public void finishTop() {
		if (null == activityMap) {
            return;
        }
		// Only acts when more than one entry is tracked, so the last remaining screen is never
		// finished here; the top entry is removed under the lock and then finished by type, a
		// BaseUiView finishing its host activity.
		if (activityMap.size() > 1) {
			final Object object;
			synchronized (activityMap) {
				object = activityMap.removeAt(activityMap.size() - 1);
			}
			if (object instanceof BaseActivity) {
				((BaseActivity) object).finish();
			} else if (object instanceof Activity) {
				((Activity) object).finish();
			} else if (object instanceof BaseUiView) {
				((BaseUiView) object).getBaseActivity().finish();
			}
		}
	}
}
