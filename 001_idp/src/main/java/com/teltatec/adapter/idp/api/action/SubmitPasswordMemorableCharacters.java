package com.teltatec.adapter.idp.api.action;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class SubmitPasswordMemorableCharacters {

	private String password;
	private List<MemorableCharacter> memorableCharacters;

	public SubmitPasswordMemorableCharacters() {

	}

	/**
	 * Returns the user password.
	 *
	 * @return The user password.
	 */
	@Schema(description = "The user's password.", required = true)
	public String getPassword() {
		return password;
	}

	/**
	 * Setter for the user password.
	 *
	 * @param password The user password.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the user memorable characters.
	 *
	 * @return The user memorable characters.
	 */
	@Schema(description = "The user's memorable characters.", required = true)
	public List<MemorableCharacter> getMemorableCharacters() {
		return memorableCharacters;
	}

	/**
	 * Setter for the user memorable characters.
	 *
	 * @param memorableCharacters The user memorable characters.
	 */
	public void setMemorableCharacters(List<MemorableCharacter> memorableCharacters) {
		this.memorableCharacters = memorableCharacters;
	}

	public static class MemorableCharacter {
		private String memorableChar;
		private String memorableValue;

		public MemorableCharacter() {

		}

		/**
		 * Returns the position of the memorable character.
		 *
		 * @return The position of the memorable character.
		 */
		@Schema(description = "The position of the memorable character.", required = true)
		public String getMemorableChar() {
			return memorableChar;
		}

		/**
		 * Setter for the position of the memorable character.
		 *
		 * @param memorableChar The position of the memorable character.
		 */
		public void setMemorableChar(String memorableChar) {
			this.memorableChar = memorableChar;
		}

		/**
		 * Returns the memorable value.
		 *
		 * @return The memorable value.
		 */
		@Schema(description = "The value of the memorable character.", required = true)
		public String getMemorableValue() {
			return memorableValue;
		}

		/**
		 * Setter for the memorable value.
		 *
		 * @param memorableValue The memorable value.
		 */
		public void setMemorableValue(String memorableValue) {
			this.memorableValue = memorableValue;
		}
	}
}
