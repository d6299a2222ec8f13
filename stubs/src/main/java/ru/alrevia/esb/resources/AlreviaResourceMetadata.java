/*
 * Stand-in for the platform's resource API, which can't be had: the metadata of a resource, a list
 * of named sections, each a JSON object.
 */
package ru.alrevia.esb.resources;

import java.util.List;

import com.google.gson.JsonObject;

public class AlreviaResourceMetadata {
	private final List<MetadataSection> sections;

	public AlreviaResourceMetadata(List<MetadataSection> sections) {
		this.sections = sections;
	}

	public List<MetadataSection> getSections() {
		return sections;
	}

	/**
	 * Null when there is no section of that name.
	 */
	public MetadataSection getSection(String name) {
		for (MetadataSection section : sections) {
			if (section.getName().equals(name)) {
				return section;
			}
		}
		return null;
	}

	public static class MetadataSection {
		private final String name;
		private final JsonObject content;

		public MetadataSection(String name, JsonObject content) {
			this.name = name;
			this.content = content;
		}

		public String getName() {
			return name;
		}

		public JsonObject getContent() {
			return content;
		}
	}
}
