/*
 * Wraps a remote file service's HTTP endpoints as blocking RestTemplate calls. Each call has its
 * request object build the URL from the given endpoint base. It then sends a fixed User-Agent plus
 * the caller's token in the X-JWT-TOKEN header, and decodes the reply into a TransporterResult
 * envelope. The single-call methods that return data give back the envelope's data only when the
 * status is 2xx and the envelope reports success; otherwise they log and return null. The void
 * methods send and ignore the reply. Two helpers sit on top of single calls: a timed retry for the
 * detail lookup and an id-cursor pager for group results.
 */
package com.fenvitor.infra.api.transporter;

import com.fenvitor.infra.api.transporter.supports.DeleteResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.DeleteResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.DownloadedResultFileRequest;
import com.fenvitor.infra.api.transporter.supports.DownloadedResultFilesRequest;
import com.fenvitor.infra.api.transporter.supports.FileMode;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByGroupIdRequest;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByJobIdRequest;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesRequest;
import com.fenvitor.infra.api.transporter.supports.MkdirResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.MkdirResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.NetworkConnectRequest;
import com.fenvitor.infra.api.transporter.supports.NetworkConnectResponse;
import com.fenvitor.infra.api.transporter.supports.ResourcePlanRequest;
import com.fenvitor.infra.api.transporter.supports.ResourcePlanResponse;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeBean;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.SubFilesRequest;
import com.fenvitor.infra.api.transporter.supports.TransporterResult;
import com.fenvitor.infra.utils.BlockUtils;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Registered as a Spring component, so one instance and its one RestTemplate serve every caller
 * that injects it.
 */
@Component
public class TransporterApi {

	private final static Logger log = LoggerFactory.getLogger(TransporterApi.class);

	/**
	 * Built once with a 20-second connect timeout and a 120-second read timeout, and reused by
	 * every method; a slow server therefore blocks a caller for up to two minutes per call.
	 */
	private RestTemplate restTemplate = new RestTemplateBuilder()
			.setConnectTimeout(Duration.ofSeconds(20))
			.setReadTimeout(Duration.ofSeconds(120))
			.build();

	/**
	 * Lists files with a GET that carries only headers; returns the decoded FileMode list, or null
	 * when the call or the envelope reports failure.
	 */
	public List<FileMode> subFiles(String endpoint, String JWTToken, SubFilesRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		// Headers-only entity: the String type parameter is never filled, so no body is sent.
		HttpEntity<String> entity = new HttpEntity<>(headers);

		// The anonymous subclass keeps the full generic type at runtime, so the JSON converter can
		// build FileMode elements inside the list; a plain Class argument would lose that element
		// type.
		ParameterizedTypeReference<TransporterResult<List<FileMode>>> type = new ParameterizedTypeReference<TransporterResult<List<FileMode>>>(){};
		ResponseEntity<TransporterResult<List<FileMode>>> response = restTemplate
				.exchange(url, HttpMethod.GET, entity, type);
		// With the builder's default error handler, 4xx and 5xx replies throw before this check,
		// so the else branch logs only the other non-2xx statuses.
		if(response.getStatusCode().is2xxSuccessful()) {
			TransporterResult<List<FileMode>> body = response.getBody();
			if(body.isSuccessful()) {
				return body.getData();
			}
			log.error("subFiles error body: {}", body);
		} else {
			log.error("subFiles error {}", response);
		}
		// Null covers both a failed envelope and a non-2xx status, and a successful envelope whose
		// data field is null looks the same to the caller.
		return null;
	}

	/**
	 * Sends the request object itself as the PUT body; the remote side performs the delete from
	 * that body.
	 */
	public DeleteResourceFileResponse delete(String endpoint, String JWTToken, DeleteResourceFileRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		HttpEntity<DeleteResourceFileRequest> entity = new HttpEntity<>(request, headers);

		ParameterizedTypeReference<TransporterResult<DeleteResourceFileResponse>> type = new ParameterizedTypeReference<TransporterResult<DeleteResourceFileResponse>>(){};
		ResponseEntity<TransporterResult<DeleteResourceFileResponse>> response = restTemplate
				.exchange(url, HttpMethod.PUT, entity, type);
		if(response.getStatusCode().is2xxSuccessful()) {
			TransporterResult<DeleteResourceFileResponse> body = response.getBody();
			if(body.isSuccessful()) {
				return body.getData();
			}
			log.error("delete error body: {}", body);
		} else {
			log.error("delete error {}", response);
		}
		return null;
	}

	/**
	 * Creates a directory with a POST whose body is the serialized request; same success and null
	 * rules as the other single calls.
	 */
	public MkdirResourceFileResponse mkdir(String endpoint, String JWTToken, MkdirResourceFileRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		HttpEntity<MkdirResourceFileRequest> entity = new HttpEntity<>(request, headers);

		ParameterizedTypeReference<TransporterResult<MkdirResourceFileResponse>> type = new ParameterizedTypeReference<TransporterResult<MkdirResourceFileResponse>>(){};
		ResponseEntity<TransporterResult<MkdirResourceFileResponse>> response = restTemplate
				.exchange(url, HttpMethod.POST, entity, type);
		if(response.getStatusCode().is2xxSuccessful()) {
			TransporterResult<MkdirResourceFileResponse> body = response.getBody();
			if(body.isSuccessful()) {
				return body.getData();
			}
			log.error("mkdir error body: {}", body);
		} else {
			log.error("mkdir error {}", response);
		}
		return null;
	}

	/**
	 * Reads file status with a headers-only GET; the request object contributes only the URL.
	 */
	public StatResourceFileResponse stat(String endpoint, String JWTToken, StatResourceFileRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		HttpEntity<String> entity = new HttpEntity<>(headers);

		ParameterizedTypeReference<TransporterResult<StatResourceFileResponse>> type = new ParameterizedTypeReference<TransporterResult<StatResourceFileResponse>>(){};
		ResponseEntity<TransporterResult<StatResourceFileResponse>> response = restTemplate
				.exchange(url, HttpMethod.GET, entity, type);
		if(response.getStatusCode().is2xxSuccessful()) {
			TransporterResult<StatResourceFileResponse> body = response.getBody();
			if(body.isSuccessful()) {
				return body.getData();
			}
			log.error("stat error body: {}", body);
		} else {
			log.error("stat error {}", response);
		}
		return null;
	}

	/**
	 * Retries the single lookup up to attempt times and stops at the first non-null result,
	 * waiting via BlockUtils.sleep(30000) after each null. Example: attempt 3 with every try
	 * returning null gives three calls and three waits, the last one after the final failure, then
	 * null. An attempt of 0 or less makes no call and returns null. An exception from a call is
	 * not caught, so it ends the loop.
	 */
	public ResultFileAttributeBean resultFileDetail(String endpoint, String JWTToken, ResultFileAttributeRequest request, int attempt) {
		ResultFileAttributeBean attribute = null;
		for(int i = 0; i < attempt; i++) {
			attribute = resultFileDetail(endpoint, JWTToken, request);
			if(attribute != null) {
				break;
			} else {
				BlockUtils.sleep(30000);
			}
		}
		return attribute;
	}

	/**
	 * Single detail lookup used by the retry overload; null here is the signal that makes the
	 * overload wait and try again.
	 */
	public ResultFileAttributeBean resultFileDetail(String endpoint, String JWTToken, ResultFileAttributeRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		HttpEntity<String> entity = new HttpEntity<>(headers);

		ParameterizedTypeReference<TransporterResult<ResultFileAttributeBean>> type = new ParameterizedTypeReference<TransporterResult<ResultFileAttributeBean>>(){};
		ResponseEntity<TransporterResult<ResultFileAttributeBean>> response = restTemplate
				.exchange(url, HttpMethod.GET, entity, type);
		if(response.getStatusCode().is2xxSuccessful()) {
			TransporterResult<ResultFileAttributeBean> body = response.getBody();
			if(body.isSuccessful()) {
				return body.getData();
			}
			log.error("ResultFileAttributeRequest error body: {}", body);
		} else {
			log.error("ResultFileAttributeRequest error {}", response);
		}
		return null;
	}

	/**
	 * Lists result files with a headers-only GET; any filtering or paging must already be encoded
	 * in the URL the request builds.
	 */
	public List<ResultFileModelBean> subResultFiles(String endpoint, String JWTToken, ListResultFilesRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		HttpEntity<String> entity = new HttpEntity<>(headers);

		ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>> type = new ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>>(){};
		ResponseEntity<TransporterResult<List<ResultFileModelBean>>> response = restTemplate
				.exchange(url, HttpMethod.GET, entity, type);
		if(response.getStatusCode().is2xxSuccessful()) {
			TransporterResult<List<ResultFileModelBean>> body = response.getBody();
			if(body.isSuccessful()) {
				return body.getData();
			}
			log.error("ListResultFilesRequest error body: {}", body);
		} else {
			log.error("ListResultFilesRequest error {}", response);
		}
		return null;
	}

	/**
	 * Same envelope handling as the other list calls, with the URL built from the job-id request.
	 */
	public List<ResultFileModelBean> findResultFilesByJobId(String endpoint, String JWTToken, ListResultFilesByJobIdRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		HttpEntity<String> entity = new HttpEntity<>(headers);

		ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>> type = new ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>>(){};
		ResponseEntity<TransporterResult<List<ResultFileModelBean>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
		if(response.getStatusCode().is2xxSuccessful()) {
			TransporterResult<List<ResultFileModelBean>> body = response.getBody();
			if(body.isSuccessful()) {
				return body.getData();
			}
			log.error("ListResultFilesByJobIdRequest error body: {}", body);
		} else {
			log.error("ListResultFilesByJobIdRequest error {}", response);
		}
		return null;
	}

	/**
	 * Collects every result file of a group by calling the single-page lookup repeatedly. It
	 * writes the cursor id and page size into the caller's request, so that object keeps the last
	 * values afterwards. Example: 7000 rows give pages of 3000, 3000 and 1000, and the short third
	 * page stops the loop. With exactly 6000 rows, a third call returns an empty page and ends it.
	 */
	public List<ResultFileModelBean> findAllResultFiles(String endpoint, String JWTToken, ListResultFilesByGroupIdRequest request) {
		// Page size; a page of exactly this many rows is read as a sign that more may follow.
		int count = 3000;
		// Cursor starts at 0 for the first page and is replaced by the last row's id after each
		// full page.
		long id = 0;
		List<ResultFileModelBean> list = null;
		while (true) {
			request.setId(id);
			request.setCount(count);
			List<ResultFileModelBean> resultFiles = findResultFilesByGroupId(endpoint, JWTToken, request);
			// The first page's list becomes the accumulator and later pages are appended into it.
			// If that first page is null, the method returns null even though the loop then stops
			// at once.
			if(list == null) {
				list = resultFiles;
			} else {
				if(! CollectionUtils.isEmpty(resultFiles)) {
					list.addAll(resultFiles);
				}
			}
			// a short or missing page ends the paging
			if(CollectionUtils.isEmpty(resultFiles) || resultFiles.size() != count) {
				break;
			} else {
				// The id of the last row of a full page is sent as the starting id of the next
				// request.
				id = resultFiles.get(resultFiles.size() - 1).getId();
			}
		}
		return list;
	}

	/**
	 * One page of results for a group; findAllResultFiles calls this repeatedly with the id and
	 * count it has set on the request.
	 */
	public List<ResultFileModelBean> findResultFilesByGroupId(String endpoint, String JWTToken, ListResultFilesByGroupIdRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		HttpEntity<String> entity = new HttpEntity<>(headers);

		ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>> type = new ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>>(){};
		ResponseEntity<TransporterResult<List<ResultFileModelBean>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
		if(response.getStatusCode().is2xxSuccessful()) {
			TransporterResult<List<ResultFileModelBean>> body = response.getBody();
			if(body.isSuccessful()) {
				return body.getData();
			}
			log.error("ListResultFilesByGroupIdRequest error body: {}", body);
		} else {
			log.error("ListResultFilesByGroupIdRequest error {}", response);
		}
		return null;
	}

	/**
	 * Posts the request as JSON and discards the decoded reply, so success is not checked here and
	 * only exceptions thrown by RestTemplate reach the caller.
	 */
	public void uploadPlan(String endpoint, String JWTToken, ResourcePlanRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/json");
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		HttpEntity<ResourcePlanRequest> entity = new HttpEntity<>(request, headers);
		ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>> type = new ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>>(){};
		restTemplate.exchange(url, HttpMethod.POST, entity, type);
	}

	/**
	 * Reports a batch of result files as downloaded with a JSON PUT; the reply is decoded into a
	 * ResourcePlanResponse envelope and ignored.
	 */
	public void downloaded(String endpoint, String JWTToken, DownloadedResultFilesRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/json");
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		HttpEntity<DownloadedResultFilesRequest> entity = new HttpEntity<>(request, headers);
		ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>> type = new ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>>(){};
		restTemplate.exchange(url, HttpMethod.PUT, entity, type);
	}

	/**
	 * Single-file variant of the downloaded report. The overload is chosen by the request type,
	 * and the HTTP handling matches the batch version.
	 */
	public void downloaded(String endpoint, String JWTToken, DownloadedResultFileRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/json");
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		HttpEntity<DownloadedResultFileRequest> entity = new HttpEntity<>(request, headers);
		ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>> type = new ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>>(){};
		restTemplate.exchange(url, HttpMethod.PUT, entity, type);
	}

	/**
	 * Checks connectivity with a headers-only GET; null means the status was not 2xx or the
	 * envelope was unsuccessful, while network errors and timeouts surface as RestTemplate
	 * exceptions.
	 */
	public NetworkConnectResponse networkConnect(String endpoint, String JWTToken, NetworkConnectRequest request) {
		String url = request.url(endpoint);
		HttpHeaders headers = new HttpHeaders();
		headers.set("User-Agent", "xneo_net_disk");
		headers.set("X-JWT-TOKEN", JWTToken);
		HttpEntity<String> entity = new HttpEntity<>(headers);

		ParameterizedTypeReference<TransporterResult<NetworkConnectResponse>> type = new ParameterizedTypeReference<TransporterResult<NetworkConnectResponse>>(){};
		ResponseEntity<TransporterResult<NetworkConnectResponse>> response = restTemplate
				.exchange(url, HttpMethod.GET, entity, type);
		if(response.getStatusCode().is2xxSuccessful()) {
			TransporterResult<NetworkConnectResponse> body = response.getBody();
			if(body.isSuccessful()) {
				return body.getData();
			}
			log.error("Transporter networkConnect error body: {}", body);
		} else {
			log.error("Transporter networkConnect error {}", response);
		}
		return null;
	}

}
