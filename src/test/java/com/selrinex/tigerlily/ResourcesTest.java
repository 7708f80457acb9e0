/*
 * Reflects over every nested class of R and checks that each field's id resolves to a packaged
 * resource whose type and entry names match the class and field names. It also checks that the
 * fields total 549, so adding or removing any resource changes that expected count.
 */
package com.selrinex.tigerlily;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyFieldOfRNamesThePackagedResourceWithItsId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int count = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				// Comparing whole strings such as drawable/rainbow checks the resource type and
				// the entry name together.
				assertEquals(type.getSimpleName() + "/" + field.getName(), res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
				count++;
			}
		}
		assertEquals(549, count);
	}
}
