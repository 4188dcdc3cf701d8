namespace java common.api.impl.thrift

// The same names and numbers as common.api.APIStatus.
enum Status {
  OK = 0,
  ERROR = 1,
  NOT_FOUND = 2
}

struct APIRequest {
  1: string content,
  2: string resource,
  3: string method,
  4: map<string, string> params,
  5: map<string, string> headers,
  6: string permanentData
}

struct APIResponse {
  1: Status status,
  2: string message,
  3: string content,
  4: map<string, string> headers,
  5: optional i64 total,
  6: string permanentData
}

service APIService {
  APIResponse call(1: APIRequest request)
}
