package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ResourcesTest extends AppTestBase {
	static final String TYPES = "anim|attr|color|dimen|drawable|id|layout|string|style";

	@Test
	public void resourceTableMatchesRJavaAndHoldsEveryResourceTheCodeUses() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Set<String> defined = new HashSet<>();
		for (String type : TYPES.split("\\|")) {
			for (Field f : Class.forName(R.class.getName() + "$" + type).getFields()) {
				try {
					assertEquals(type, f.getName(), res.getResourceEntryName(f.getInt(null)));
					defined.add(type + "." + f.getName());
				} catch (Resources.NotFoundException notInTheApp) {
				}
			}
		}
		Pattern use = Pattern.compile("R\\.(" + TYPES + ")\\.(\\w+)");
		Set<String> used = new HashSet<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = use.matcher(new String(Files.readAllBytes(p), "UTF-8"));
				while (m.find()) {
					used.add(m.group(1) + "." + m.group(2));
				}
			}
		}
		assertTrue(used.size() > 300);
		used.removeAll(defined);
		assertEquals("used but not in the resource table", new HashSet<>(), used);
	}
}
