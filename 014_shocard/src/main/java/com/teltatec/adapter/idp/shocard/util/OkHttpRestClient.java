package com.teltatec.adapter.idp.shocard.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.teltatec.adapter.idp.shocard.data.RestClientApiData;
import com.teltatec.adapter.idp.shocard.data.VerifyData;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls of the identity cloud's management API (users and ID verification) in the environment of
 * the given RestClientApiData, with its bearer token. A refused call throws IOException.
 */
public class OkHttpRestClient {

	private static final OkHttpClient client = new OkHttpClient();
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final MediaType JSON = MediaType.get("application/json");

	/**
	 * The id of the user whose username is shocardId; "" when there is none.
	 */
	public static String getUser(RestClientApiData data, String shocardId) throws IOException {
		HttpUrl url = HttpUrl.get(usersUrl(data)).newBuilder().addQueryParameter("username", shocardId).build();
		JsonNode users = call(data, new Request.Builder().url(url).get()).path("users");

		return users.size() > 0 ? users.get(0).path("id").asText() : "";
	}

	/**
	 * Creates a user named shocardId in the population, linked to the identity provider; returns its id.
	 */
	public static String createUser(RestClientApiData data, String shocardId) throws IOException {
		ObjectNode user = mapper.createObjectNode();
		user.put("username", shocardId);
		user.putObject("population").put("id", data.getPopulationId());
		user.putObject("identityProvider").put("id", data.getIdentityProviderId());

		return call(data, new Request.Builder().url(usersUrl(data)).post(RequestBody.create(user.toString(), JSON)))
				.path("id").asText();
	}

	/**
	 * VerifyData.VERIFY_SUCCESS when an ID verification of the user succeeded, else the status of
	 * one under way, "" when there is none.
	 */
	public static String getVerifyStatus(RestClientApiData data) throws IOException {
		String status = "";

		for (JsonNode validation : call(data, new Request.Builder().url(validationsUrl(data)).get())
				.path("idValidations")) {
			status = validation.path("status").asText();

			if (status.equals(VerifyData.VERIFY_SUCCESS)) {
				break;
			}
		}

		return status;
	}

	/**
	 * Starts an ID verification of the user; fills transaction id, status and short code into verifyData.
	 */
	public static VerifyData getVerificationCode(RestClientApiData data, VerifyData verifyData) throws IOException {
		JsonNode validation = call(data,
				new Request.Builder().url(validationsUrl(data)).post(RequestBody.create("{}", JSON)));

		verifyData.setTransactionId(validation.path("id").asText());
		verifyData.setStatus(validation.path("status").asText());
		verifyData.setShortCode(validation.path("shortCode").asText());

		return verifyData;
	}

	private static String usersUrl(RestClientApiData data) {
		return data.getBaseUrl() + "environments/" + data.getEnvironmentId() + "/users";
	}

	private static String validationsUrl(RestClientApiData data) {
		return usersUrl(data) + "/" + data.getUserId() + "/idValidations";
	}

	private static JsonNode call(RestClientApiData data, Request.Builder request) throws IOException {
		request.header("Authorization", "Bearer " + data.getAccessToken());

		try (Response response = client.newCall(request.build()).execute()) {
			String body = response.body().string();

			if (!response.isSuccessful()) {
				throw new IOException("Identity cloud answered " + response.code() + ": " + body);
			}

			return mapper.readTree(body);
		}
	}
}
