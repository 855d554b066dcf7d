/* stand-in video player script: the API settings it holds */
(window.webpackJsonp=window.webpackJsonp||[]).push([[1],{42:function(e,t){e.exports={apiHost:"https://api.twitter.com",authorization:"Bearer AAAAAAAAAAAAAAAAAAAAAFStandInBearerTokenForThisMachineOnly00000000000000000000",activate:"/1.1/guest/activate.json"}}}]);
